/*
 * Replacement for the gallery helper library's Application class, which can't be had: written from
 * its callers. It measures the display when the app starts, for the grids that size their cells.
 */
package org.ece.owngallery.ui.helpercomponent;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;

public class ApplicationOwnGallery extends Application {
    public static Point displaySize = new Point();

    @Override
    public void onCreate() {
        super.onCreate();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
