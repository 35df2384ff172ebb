#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks each AAR of target/aars.txt (classes into
# target/classes), links their resources with src/main/res through Debian's aapt2 into the R
# sources (target/generated-sources/r) and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/res-flat target/generated-sources/r
mkdir -p target/aar target/res-flat target/classes target/generated-sources/r
links=()
packages=()
for aar in $(tr ':' ' ' < target/aars.txt); do
  name=$(basename "$aar" .aar)
  dir=target/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    rm -rf "$dir"/res/*-v3[0-9]*
    aapt2 compile --dir "$dir/res" -o "target/res-flat/$name.zip"
    links+=(-R "target/res-flat/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o target/res-flat/app.zip
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${links[@]}" -R target/res-flat/app.zip --java target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -o target/resources.ap_
