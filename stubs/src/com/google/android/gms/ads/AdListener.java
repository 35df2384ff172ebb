/* Stand-in for the Google Mobile Ads SDK, which the registries here do not serve: it loads and shows no ads. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
