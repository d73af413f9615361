/*
 * A Robolectric shadow for android.hardware.Camera that adds two device rules to ShadowCamera. A
 * second open while a camera is held fails, and takePicture fails without a preview display. A
 * picture that succeeds hands a real 30x40 JPEG to the jpeg callback synchronously. The held
 * camera is static, so reset has to run between tests.
 */
package com.tools.devimagevault;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The host's front camera for the tests, as a device has it: it opens once until it is released,
 * a picture needs a preview surface, and a picture it takes is a small real JPEG.
 */
@Implements(Camera.class)
public class FrontCameraShadow extends ShadowCamera {
    /**
     * The last camera opened. Being static, it outlives a single test in the same process.
     */
    private static Camera held;

    @Implementation
    protected static Camera open(int cameraId) {
        // Opening again before the held camera is released throws, as a busy camera does on a
        // device. A released camera may be replaced.
        if (held != null && !Shadow.<ShadowCamera>extract(held).isReleased())
            throw new RuntimeException("Fail to connect to camera service");
        held = ShadowCamera.open(cameraId);
        return held;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (getPreviewDisplay() == null)
            throw new RuntimeException("takePicture failed");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The shutter and raw callbacks are never invoked; only the JPEG callback gets data.
        jpeg.onPictureTaken(out.toByteArray(), null);
    }

    /** A fresh process holds no camera. */
    public static void reset() {
        held = null;
    }
}
