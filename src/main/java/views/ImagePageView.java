/*
 * A viewer page that hands its file path to the shared Universal Image Loader, which loads the
 * picture and sets it.
 */
package views;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/** A full-screen page of the gallery viewer: shows one picture through the screen's image loader. */
public class ImagePageView extends ImageView {
    public ImagePageView(Context context) {
        super(context);
    }

    public void setImagePath(String path) {
        // The loader takes URIs, so the plain path is prefixed with the file scheme. The singleton
        // must be configured before this call.
        ImageLoader.getInstance().displayImage("file://" + path, this);
    }
}
