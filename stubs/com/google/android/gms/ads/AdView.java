/*
 * Stand-in for the Google Mobile Ads SDK's banner AdView: the ad service is not rebuilt here.
 * It is a plain View for layouts; loadAd fills nothing, so the listener never hears of a loaded ad
 * and the banner stays hidden.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
    }

    /**
     * A no-op; the SDK loads a banner and tells its listener.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
