package com.galbenex.cutewallpapers;

import android.content.Context;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Holds the interstitial ad. The ad SDK is a stand-in (stubs/) that loads no ads, so no
 * interstitial is ever set.
 */
public class AdManager {
    public static InterstitialAd mInterstitialAd;

    public AdManager(Context context) {
    }

    public InterstitialAd getAd() {
        return mInterstitialAd;
    }
}
