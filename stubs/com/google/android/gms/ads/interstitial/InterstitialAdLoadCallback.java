/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback: the ad service is not rebuilt
 * here. Every load answers onAdFailedToLoad.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
