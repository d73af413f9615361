/*
 * Locks the app behind a pattern built on ConfirmPatternActivity, with optional fingerprint
 * unlock, and photographs a wrong-pattern attempt with the front camera. isStealthModeEnabled also
 * starts a permission chain: storage access, the alerts folder, camera permission, then
 * openCamera; surfaceCreated calls openCamera again once the preview surface exists. A wrong
 * pattern runs CapturePhotoTask, whose takePicture feeds pictureCallback into onPictureTaken,
 * which passes the bitmap to SavePhotoTask to write a JPEG and log an alert with drawnPattern. A
 * correct pattern or fingerprint copies the password preference into pref_login_pass and opens the
 * next screen.
 */
package com.tools.devimagevault.patternlockactivities;

import fingerprint.CallbackFingerprint;
import fingerprint.FingerprintManager;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tools.devimagevault.MainActivity;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Forget;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.patternlock.ConfirmPatternActivity;
import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

public class Confirm_Pattern_Activity extends ConfirmPatternActivity implements SurfaceHolder.Callback, CallbackFingerprint {
    /**
     * Front camera, opened by openCamera and released and cleared in surfaceDestroyed; takePicture
     * does nothing while it is null.
     */
    private Camera camera;

    /**
     * Set only in setupCamera, so captures reach onPictureTaken only after the camera has been
     * configured once.
     */
    private Camera.PictureCallback pictureCallback;

    /**
     * The preview surface from surfaceCreated; openCamera attaches the camera to it.
     */
    private SurfaceHolder surfaceHolder;

    private FingerprintManager fingerprintManager;

    /**
     * The last pattern checked by isPatternCorrect, as dot numbers; saveCapturedPhoto logs it with
     * the photo. Empty until a pattern has been checked.
     */
    private String drawnPattern = "";

    /**
     * Picks a preview size, starts the preview and installs the picture callback. Example: of
     * 640x480, 1280x720 and 1920x1080 only 1280x720 has a width between 1200 and 1400, so it is
     * used; if no size qualifies the preview keeps 320x240. Any exception here is printed and
     * swallowed.
     */
    private void setupCamera() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
            int width = 320;
            int height = 240;
            // Prefer the last preview size whose width lies between 1200 and 1400
            for (int i = 0; i < supportedPreviewSizes.size(); i++) {
                if (supportedPreviewSizes.get(i).width > 1200 && supportedPreviewSizes.get(i).width < 1400) {
                    width = supportedPreviewSizes.get(i).width;
                    height = supportedPreviewSizes.get(i).height;
                }
            }
            if (width != 0 && height != 0) {
                parameters.setPreviewSize(width, height);
            }
            camera.setParameters(parameters);
            camera.startPreview();
            this.pictureCallback = (data, cam) -> onPictureTaken(data, cam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below Android 6 the permission is granted at install, so the camera opens straight away;
     * otherwise a missing grant is requested with code 100 and the chain continues in
     * onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                return;
            }
        }
        openCamera();
    }

    /**
     * First link of the permission chain. On Android 11 and later it goes through all-files access
     * instead of the storage permission; on 6 to 10 a missing WRITE_EXTERNAL_STORAGE is requested
     * with code 101; otherwise it goes straight on to the folder and camera.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestAllFileAccess();
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
        }
        createAlertsFolder();
        requestCameraPermission();
    }

    /**
     * Runs on the CapturePhotoTask background thread. Only the JPEG callback is passed, so shutter
     * and raw data are not delivered; the preview is restarted first.
     */
    private void takePicture() {
        try {
            if (this.camera != null) {
                this.camera.setDisplayOrientation(90);
                this.camera.startPreview();
                this.camera.takePicture(null, null, this.pictureCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new bitmap rotated by degrees with filtering on; the input bitmap is left as is.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Runs on the SavePhotoTask background thread with the bitmap that onPictureTaken handed to it.
     */
    private void saveCapturedPhoto(Bitmap capturedPhoto) {
        // Landscape captures are turned upright before saving
        if (capturedPhoto.getHeight() < capturedPhoto.getWidth()) {
            // Example: a 1280x720 capture becomes 720x1280.
            capturedPhoto = rotateBitmap(capturedPhoto, 270.0f);
        }
        // The same timestamp names the file and is logged as the alert's time; the leading dot
        // added next hides the file from listings that skip dot files. Two captures within one
        // second share a name, and the later file replaces the earlier.
        String timestamp = new SimpleDateFormat("dd-MM-yyyy HH_mm_ss", Locale.ENGLISH).format(new Date());
        String path = saveBitmap(capturedPhoto, "." + timestamp);
        if (path != null)
            new ImageVaultDatabase(this).addAlertLog(timestamp, path, drawnPattern);
    }

    /**
     * Writes bitmap as a JPEG into the .Alerts folder under external storage, creating the folder
     * if needed, and returns the file's absolute path.
     */
    private String saveBitmap(Bitmap bitmap, String fileName) {
        if (!new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts").exists()) {
            new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts").mkdirs();
        }
        File file = new File(new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts"), fileName);
        // An existing file of the same name is removed so the new capture replaces it.
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // JPEG quality 60. A failed write returns null, and no alert is logged for it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * When all-files access is already held it continues the chain directly; otherwise a dialog
     * either sends the user to the system settings page, continued in onActivityResult with code
     * 102, or on Not Now stops the chain.
     */
    private void requestAllFileAccess() {
        boolean isExternalStorageManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            isExternalStorageManager = Environment.isExternalStorageManager();
            if (isExternalStorageManager) {
                createAlertsFolder();
                requestCameraPermission();
            } else {
                new AlertDialog.Builder(this).setTitle(getString(R.string.strAllFileAccessPermission)).setMessage(getString(R.string.strAllFileAccessPermissionDescription)).setPositiveButton(getString(R.string.strProceed), (dialog, i) -> openAllFilesSettings(dialog, i)).setNegativeButton(getString(R.string.strNotNow), (dialog, i) -> dismissDialog(dialog, i)).show();
            }
        }
    }

    /**
     * mkdirs also creates the missing parent folder.
     */
    private void createAlertsFolder() {
        if (!new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts").exists()) {
            new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts").mkdirs();
        }
    }

    /**
     * Used for fingerprint unlock; copies the saved password into pref_login_pass just as a
     * correct pattern does, but always goes to MainActivity.
     */
    private void openMainScreen() {
        VaultUtils.writeStringPref(this, "pref_login_pass", VaultUtils.readStringPrefOrDefault(this, "pref_password", ""));
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Called from the permission chain and from surfaceCreated, so it may run before the surface
     * exists. An IOException from setPreviewDisplay releases the camera so a later call opens it
     * afresh.
     */
    private void openCamera() {
        try {
            if (findFrontCamera() != -1) {
                // A camera opened before the surface existed is kept and given the surface now.
                if (this.camera == null)
                    this.camera = Camera.open(findFrontCamera());
                this.camera.setPreviewDisplay(this.surfaceHolder);
            }
        } catch (IOException e) {
            this.camera.release();
            this.camera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupCamera();
    }

    /**
     * Opens this app's all-files-access settings page; its result, granted or not, arrives in
     * onActivityResult with code 102.
     */
    private void openAllFilesSettings(DialogInterface dialog, int i) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 102);
    }

    /**
     * The Not Now button only closes the dialog, ending the permission chain.
     */
    private static void dismissDialog(DialogInterface dialog, int i) {
    }

    private void onPictureTaken(byte[] data, Camera camera) {
        Bitmap capturedPhoto = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Decoding happens on the callback thread; compressing and writing the file happen on a
        // background task, which gets this capture's own bitmap. Bytes that decode to nothing are
        // not saved.
        if (capturedPhoto != null)
            new SavePhotoTask().execute(capturedPhoto);
    }

    private void showFingerprintHint() {
        mMessageText.setText(getString(R.string.use_fingerprint_or_enter_pattern));
    }

    private void showNoMatch() {
        mMessageText.setText(getString(R.string.no_match));
    }

    /**
     * Builds the fingerprint manager with a timeout of 90000 and shows the combined prompt when
     * hardware and enrolled fingerprints exist. Fingerprint stays active only when
     * pref_fingerprint_supported is "true" and pref_fingerprint_unlock is not "false"; the support
     * flag defaults to "false", so with nothing saved only the pattern prompt remains.
     */
    private void setupFingerprint() {
        try {
            this.fingerprintManager = new FingerprintManager.Builder(this, this).setTimeout(90000L).setKeyName(MainActivity.class.getSimpleName()).setEnabled(true).build();
            if (this.fingerprintManager.isHardwareDetected() && this.fingerprintManager.hasEnrolledFingerprints()) {
                mMessageText.setText(getString(R.string.use_fingerprint_or_enter_pattern));
            } else {
                Log.d("TAG", "Fingerprint not supported");
            }
            String fingerprintSupported = VaultUtils.readStringPrefOrDefault(this, "pref_fingerprint_supported", "false");

            if (fingerprintSupported.equals("false") || VaultUtils.readStringPrefOrDefault(this, "pref_fingerprint_unlock", "true").equals("false")) {
                this.fingerprintManager.stopListening();
                mMessageText.setText(getString(R.string.pl_draw_pattern_to_unlock));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the banner ad view and requests an ad; the listener adds nothing beyond the base
     * behaviour.
     */
    private void loadAd() {
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    /**
     * Besides the check, a match stores the login password and opens the next screen itself, then
     * finishes. Example: dragging across the top row and down to the centre, cells (0,0), (0,1),
     * (0,2), (1,1), gives drawnPattern "1235".
     */
    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> list) {
        String storedPattern = VaultUtils.readStringPrefOrDefault(this, "pref_pattern", null);
        boolean matches = TextUtils.equals(PatternUtils.patternToString(list), storedPattern);
        // A wrong attempt is logged as its dots 1 to 9 (row * 3 + column + 1) in drawing order.
        StringBuilder drawn = new StringBuilder();
        for (PatternView.Cell cell : list) {
            drawn.append(cell.getRow() * 3 + cell.getColumn() + 1);
        }
        drawnPattern = drawn.toString();
        if (matches) {
            VaultUtils.writeStringPref(this, "pref_login_pass", VaultUtils.readStringPrefOrDefault(this, "pref_password", ""));
            // With no saved security question the user is sent to set one up first; otherwise to
            // MainActivity.
            startActivity(VaultUtils.readStringPrefOrDefault(this, "question", "").equals("") ? new Intent(this, Activity_Settings_Security_Question_Setup.class) : new Intent(this, MainActivity.class));
            finish();
        }
        return matches;
    }

    /**
     * Used as a setup hook as well as a query: it hides the action bar, starts the permission
     * chain and fingerprint setup, goes full screen, and loads an ad when online and the pro
     * purchase preference is empty. It returns true, hiding the drawn path, unless
     * pref_pattern_visibility is "visible", its default.
     */
    @Override
    protected boolean isStealthModeEnabled() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        requestStoragePermission();
        setupFingerprint();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (VaultUtils.isNetworkConnected(this) && VaultUtils.readStringPref(this, "pref_pro_app_purchased", "").equals("")) {
            loadAd();
        }
        return !VaultUtils.readStringPrefOrDefault(this, "pref_pattern_visibility", "visible").equals("visible");
    }

    @Override
    protected void onForgotPassword() {
        Intent intent = new Intent(this, Activity_Settings_Security_Question_Forget.class);
        // Tells the question screen the request came from the pattern lock.
        intent.putExtra("FROM_PATTERN", "true");
        startActivity(intent);
        super.onForgotPassword();
    }

    @Override
    protected void onWrongPattern() {
        // Selfies are on by default; only a saved value other than "enable" turns them off.
        if (VaultUtils.readStringPrefOrDefault(this, "pref_false_attempt_selfie", "enable").equals("enable")) {
            new CapturePhotoTask().execute();
        }
    }

    @Override
    public void onAuthenticationResult(boolean withFingerprint, int errMsgId, CharSequence message) {
        // errMsgId is read only when no fingerprint matched: -104 and ERROR_TIMEOUT fall back to
        // the pattern prompt, ERROR_MESSAGE shows the supplied text, and other codes leave the
        // message unchanged.
        if (withFingerprint) {
            openMainScreen();
        } else if (this.fingerprintManager != null) {
            if (errMsgId == -104 || errMsgId == FingerprintManager.ERROR_TIMEOUT) {
                mMessageText.setText(getString(R.string.pl_draw_pattern_to_unlock));
            } else if (errMsgId == FingerprintManager.ERROR_MESSAGE) {
                mMessageText.setText(message);
            }
        }
    }

    @Override
    public void onFingerprintScanned(boolean fingerprintFound, long cooldownTimeRemaining) {
        if (fingerprintFound) {
            showFingerprintHint();
        } else {
            showNoMatch();
        }
        // A positive cooldown overrides the hint chosen above with the no-match text.
        if (cooldownTimeRemaining > 0) {
            mMessageText.setText(getString(R.string.no_match));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chain continues whether or not access was granted.
        if (requestCode == 102) {
            createAlertsFolder();
            requestCameraPermission();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen before the base back handling runs.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.fingerprintManager != null) this.fingerprintManager.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // A denial only shows a toast and does not ask again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
                return;
            }
            Toast.makeText(this, "CAMERA " + getString(R.string.strPermissionIsNecessaryForBreakInAlerts), Toast.LENGTH_SHORT).show();
        } else if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createAlertsFolder();
                requestCameraPermission();
                return;
            }
            Toast.makeText(this, "WRITE_EXTERNAL_STORAGE " + getString(R.string.strPermissionIsNecessaryForBreakInAlerts), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (this.fingerprintManager != null) this.fingerprintManager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is added on each resume; surfaceCreated then stores the holder and opens
        // the camera. Listening restarts only when the device is marked as supporting fingerprints
        // and fingerprint unlock is "true", its default; onStop stops it again.
        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.surfaceView)).getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        String fingerprintSupported = VaultUtils.readStringPrefOrDefault(this, "pref_fingerprint_supported", "false");
        if (fingerprintSupported.equals("true") && VaultUtils.readStringPrefOrDefault(this, "pref_fingerprint_unlock", "true").equals("true")) {
            if (this.fingerprintManager != null) this.fingerprintManager.startListening();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.fingerprintManager != null) this.fingerprintManager.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.fingerprintManager != null) this.fingerprintManager.stopListening();
    }

    /**
     * Returns the index of the first front-facing camera, or -1 when there is none, in which case
     * openCamera opens nothing.
     */
    public int findFrontCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops and releases the camera when the surface goes, and clears the field so the next
        // openCamera opens it again.
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * Moves compressing and writing off the callback thread; the Boolean result is not used.
     */
    private class SavePhotoTask extends AsyncTask<Bitmap, Void, Boolean> {
        private SavePhotoTask() {
        }

        @Override
        protected Boolean doInBackground(Bitmap... bitmaps) {
            saveCapturedPhoto(bitmaps[0]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Runs takePicture off the main thread; the photo itself arrives later through
     * pictureCallback.
     */
    private class CapturePhotoTask extends AsyncTask<String, Void, Boolean> {
        private CapturePhotoTask() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            takePicture();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }
}
