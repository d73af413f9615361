/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: the ad service is not rebuilt here.
 * onAdLoaded is never called, as the stand-in serves no ads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
