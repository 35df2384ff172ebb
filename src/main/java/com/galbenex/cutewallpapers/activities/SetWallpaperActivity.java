/*
 * Opens the image at the static uri_setwall through the content resolver, passes the stream to
 * WallpaperManager for the home screen, shows a toast for success or failure, and then finishes.
 */
package com.galbenex.cutewallpapers.activities;

import android.app.Activity;
import android.app.WallpaperManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.galbenex.cutewallpapers.R;

import java.io.IOException;
import java.io.InputStream;

/** Sets the picture at uri_setwall as the home-screen wallpaper, says so and finishes. */
public class SetWallpaperActivity extends Activity {
    /**
     * Must be set before this activity starts; onCreate reads it without a null check.
     */
    public static Uri uri_setwall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(uri_setwall)) {
            // The null crop hint uses the whole image, true allows backup, and FLAG_SYSTEM sets
            // the home screen but not the lock screen.
            WallpaperManager.getInstance(this).setStream(in, null, true, WallpaperManager.FLAG_SYSTEM);
            Toast.makeText(this, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, R.string.wallpaper_not_set, Toast.LENGTH_SHORT).show();
        }
        // Runs after success and failure alike, so the screen closes right after its single toast.
        finish();
    }
}
