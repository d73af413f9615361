/*
 * Replaces WallpaperManager.getDrawable in the tests with a fixed colour drawable, so screens that
 * read the wallpaper get a drawable instead of loading the stock shadow.
 */
package com.tools.devimagevault;

import android.app.WallpaperManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's wallpaper for the tests: a plain colour. Robolectric's own wallpaper shadow names a
 * class that its Android 15 jar lacks, so it cannot load here.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperShadow {
    @Implementation
    protected Drawable getDrawable() {
        // A new drawable is returned on each call, so callers never share one instance.
        return new ColorDrawable(0xFF37474F);
    }
}
