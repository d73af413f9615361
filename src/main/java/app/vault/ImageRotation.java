/*
 * Turns a bitmap upright according to its photo's EXIF orientation tag. readExifOrientation loads
 * the platform ExifInterface by reflection and reads the tag, and applyExifRotation maps that
 * value to a Matrix and redraws the bitmap through it.
 */
package app.vault;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.lang.reflect.InvocationTargetException;

public class ImageRotation {

    /**
     * Every reflective failure, including a file the ExifInterface constructor can't open, is
     * logged and leaves the value at 1, which the caller treats as already upright.
     */
    private static int readExifOrientation(String photoPath) {
        int orientation = 1;

        try {
            Class<?> clsExif = java.lang.Class.forName("android.media.ExifInterface");
            java.lang.Object myexif = clsExif.getConstructor(String.class).newInstance(photoPath);

            java.lang.reflect.Method mthGetAttr = clsExif.getMethod("getAttributeInt", String.class, int.class);
            java.lang.String exifTag = (String) clsExif.getField("TAG_ORIENTATION").get(null);

            orientation = (Integer) mthGetAttr.invoke(myexif, exifTag, 1);
        } catch (ClassNotFoundException
                | SecurityException
                | NoSuchMethodException
                | IllegalArgumentException
                | InstantiationException
                | IllegalAccessException
                | InvocationTargetException
                | NoSuchFieldException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    public static Bitmap applyExifRotation(String photoPath, Bitmap bm) {

        int orientation = readExifOrientation(photoPath);

        if (orientation == 1) return bm;

        Matrix m = new Matrix();
        // Codes 3, 6 and 8 are pure rotations, while 2, 4, 5 and 7 add a horizontal mirror after
        // the rotation, so 4 (180 then mirror) ends as a vertical flip.
        switch (orientation) {
            case 3:
                m.setRotate(180);
                break;
            case 8:
                m.setRotate(-90);
                break;
            case 6:
                m.setRotate(90);
                break;
            case 4:
                m.setRotate(180);
                m.postScale(-1, 1);
                break;
            case 5:
                m.setRotate(90);
                m.postScale(-1, 1);
                break;
            case 7:
                m.setRotate(-90);
                m.postScale(-1, 1);
                break;
            case 2:
                m.setScale(-1, 1);
                break;
            default:
                return bm;
        }

        // A 400x300 bitmap tagged 6 comes back 300x400 and the input is recycled, so callers must
        // keep only the result; on OutOfMemoryError the untouched input is returned instead.
        try {
            Bitmap bmRotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            bm.recycle();
            return bmRotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return bm;
        }
    }
}
