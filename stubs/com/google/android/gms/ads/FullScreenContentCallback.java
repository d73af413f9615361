/*
 * Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback: the ad service is not rebuilt
 * here. No full-screen ad is ever shown, so none of these is called.
 */
package com.google.android.gms.ads;

public class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
