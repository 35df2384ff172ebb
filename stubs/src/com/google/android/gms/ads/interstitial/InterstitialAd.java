/* Stand-in for the Google Mobile Ads SDK, which the registries here do not serve: it loads and shows no ads. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;

public abstract class InterstitialAd {
    public abstract void show(Activity activity);
}
