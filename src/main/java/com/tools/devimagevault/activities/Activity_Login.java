/*
 * Shows the PIN keypad that unlocks the vault and records break-in photos. Each digit tap appends
 * to `pin`, and `checkPin` compares it with the password and the fake PIN that `onCreate` reads
 * from preferences; a match, or a fingerprint success reported through the fingerprint callbacks,
 * opens `MainActivity` and finishes this screen. A wrong entry of full length shakes the dots and
 * locks the keypad for 500 ms. If break-in selfies are enabled, it also photographs the user with
 * the front camera and saves the photo under `Image Vault/.Alerts`, with a log row holding the
 * attempted PIN. The camera is reached through a chain: storage or all-files access, then the
 * alerts directory, then camera permission, then `openCamera`. `surfaceCreated` also calls
 * `openCamera` once the `SurfaceView` bound in `onResume` exists.
 */
package com.tools.devimagevault.activities;

import fingerprint.CallbackFingerprint;
import fingerprint.FingerprintManager;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tools.devimagevault.MainActivity;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Forget;

import base.BaseActivity;

import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own surface callback, so the camera can open only once the preview surface exists,
 * and as its own fingerprint callback, so fingerprint results arrive on this screen.
 */
public class Activity_Login extends BaseActivity implements SurfaceHolder.Callback, CallbackFingerprint
{
    /**
     * The ten keypad keys; `Button10` is the zero key. Digit handlers append whatever text a key
     * currently shows, because `shuffleKeypadDigits` may relabel the keys.
     */
    private TextView Button01, Button02, Button03, Button04, Button05, Button06, Button07, Button08, Button09, Button10;

    private LinearLayout linearLayout1;

    private TextView statusText;

    /**
     * Digits entered so far. `BACK` trims it, and `resetPinEntry` clears it.
     */
    private String pin = "";
    // The entry of the latest failed attempt, kept for its alert after pin is cleared.
    private String attemptedPin = "";
    /**
     * Stored password read in `onCreate`; its length decides when a wrong entry counts as a full
     * failed attempt.
     */
    private String sPass = "";
    /**
     * Second accepted PIN; matching it unlocks just like `sPass`.
     */
    private String sFakePin = "";
    /**
     * Replaced in `onCreate` by `pref_theme`, which defaults to 1. Theme 1 wraps the keys in
     * clickable layouts with letter labels; theme 2 paints the app colour instead of the
     * wallpaper.
     */
    private int iSelectedTheme = 3;

    /**
     * Container of the four dots; it is the view that shakes after a wrong entry.
     */
    private LinearLayout layCircleDot;
    /**
     * Progress dots; the number enabled equals the length of `pin`.
     */
    private Button buttonCircle1, buttonCircle2, buttonCircle3, buttonCircle4;

    /**
     * The light face is used on the keypad for every theme except 2, which uses the regular face.
     */
    private Typeface tf, tfLight;

    private FingerprintManager mFingerprintManager;


    /**
     * Open front camera, or null. `openCamera` opens it, and `surfaceDestroyed` releases it and
     * sets it back to null.
     */
    private Camera frontFacingCamera;

    /**
     * Set in `surfaceCreated`; `openCamera` passes it to the camera as the preview display.
     */
    private SurfaceHolder surfaceHolder;

    /**
     * Passed as the JPEG callback of `takePicture`. `bindSurfaceView` sets it to
     * `onIntruderPhotoTaken` and `startCameraPreview` to `onPreviewPhotoTaken`; both decode and
     * save the same way.
     */
    private Camera.PictureCallback rawPictureCallback;

    /**
     * Icon that opens the forgot-password popup.
     */
    private ImageView TextView01;

    /**
     * Must run after `setContentView`, since it looks views up in the inflated layout; every later
     * view method relies on these fields.
     */
    private void bindViews() {
        TextView01 = (ImageView) findViewById(R.id.TextView01);
        TextView01.setOnClickListener(v -> onForgotIconClick(v));
        Button01 = (TextView) findViewById(R.id.Button01);
        Button02 = (TextView) findViewById(R.id.Button02);
        Button03 = (TextView) findViewById(R.id.Button03);
        Button04 = (TextView) findViewById(R.id.Button04);
        Button05 = (TextView) findViewById(R.id.Button05);
        Button06 = (TextView) findViewById(R.id.Button06);
        Button07 = (TextView) findViewById(R.id.Button07);
        Button08 = (TextView) findViewById(R.id.Button08);
        Button09 = (TextView) findViewById(R.id.Button09);
        Button10 = (TextView) findViewById(R.id.Button10);
        linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
        statusText = (TextView) findViewById(R.id.textView2);
        layCircleDot = (LinearLayout) findViewById(R.id.layCircleDot);
        buttonCircle1 = (Button) findViewById(R.id.buttonCircle1);
        buttonCircle2 = (Button) findViewById(R.id.buttonCircle2);
        buttonCircle3 = (Button) findViewById(R.id.buttonCircle3);
        buttonCircle4 = (Button) findViewById(R.id.buttonCircle4);
    }

    private void onForgotIconClick(View v) {
        showForgotMenu();
    }

    /**
     * Runs 500 ms after a failed attempt. It clears the entry, shows the retry message, re-enables
     * the keys and empties the dots. Any exception is printed and swallowed.
     */
    private void resetPinEntry() {
        try {
            pin = "";
            statusText.setText(getString(R.string.wrong_passcode_try_again));
            setKeypadClickable(true);
            updatePinDots();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bytes are JPEG data; if they don't decode, `decodeByteArray` yields null and nothing is
     * saved. Saving runs on a background task.
     */
    private void onIntruderPhotoTaken(byte[] data, Camera camera) {
        Bitmap myImage = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (myImage != null)
            new SaveIntruderPhotoTask().execute(myImage);
    }

    /**
     * Same handling as `onIntruderPhotoTaken`. It is installed once `startCameraPreview` succeeds.
     */
    private void onPreviewPhotoTaken(byte[] bytes, Camera camera) {
        Bitmap myImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (myImage != null)
            new SaveIntruderPhotoTask().execute(myImage);
    }

    /**
     * Only the forgot-password item starts an activity, but `true` is returned for every item, so
     * the click always counts as handled.
     */
    private boolean onForgotMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_forgot_password) {
            startActivity(new Intent(this, Activity_Settings_Security_Question_Forget.class));
        }
        return true;
    }

    /**
     * Opens the system all-files-access page for this package. Request code 102 routes the return
     * to `onActivityResult`, which continues the directory and camera setup.
     */
    private void openAllFilesSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 102);
    }

    /**
     * Leaves the dialog to dismiss itself, so this path starts no directory or camera setup.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Removes the last digit and does nothing on an empty entry. It never calls `checkPin`, so
     * deleting a digit can't unlock. The `View` parameter matches the signature Android requires
     * for `android:onClick` handlers.
     */
    public void BACK(View v) {
        if (pin.length() > 0) {
            pin = pin.substring(0, pin.length() - 1);
        }
        updatePinDots();
    }

    /**
     * Appends the key's current label rather than a fixed digit. For example, if a shuffle put "3"
     * on `Button08`, this handler appends "3". The other digit handlers below work the same way.
     */
    public void BEIGHT(View v) {
        String value = Button08.getText().toString();
        pin = pin + value;

        checkPin();
    }

    public void BFIVE(View v) {
        String value = Button05.getText().toString();
        pin = pin + value;

        checkPin();
    }

    public void BFOUR(View v) {
        String value = Button04.getText().toString();
        pin = pin + value;

        checkPin();
    }

    public void BNINE(View v) {
        String value = Button09.getText().toString();
        pin = pin + value;

        checkPin();
    }

    public void BONE(View v) {
        String value = Button01.getText().toString();
        pin = pin + value;

        checkPin();
    }

    public void BSEVEN(View v) {
        String value = Button07.getText().toString();
        pin = pin + value;

        checkPin();
    }

    public void BSIX(View v) {
        String value = Button06.getText().toString();
        pin = pin + value;

        checkPin();
    }

    public void BTHREE(View v) {
        String value = Button03.getText().toString();
        pin = pin + value;

        checkPin();
    }

    public void BTWO(View v) {
        String value = Button02.getText().toString();
        pin = pin + value;

        checkPin();
    }

    /**
     * Reads `Button10`, the zero key in the unshuffled layout.
     */
    public void BZERO(View v) {
        String value = Button10.getText().toString();
        pin = pin + value;

        checkPin();
    }

    /**
     * A fingerprint success unlocks through `unlockSuccess`. Otherwise, while a manager exists,
     * `ERROR_MESSAGE` shows the supplied text, -104 or a timeout restores the PIN prompt, and any
     * other code leaves the status line unchanged.
     */
    @Override
    public void onAuthenticationResult(boolean withFingerprint, int errMsgId, CharSequence message) {
        if (withFingerprint) {
            unlockSuccess();
        } else if (mFingerprintManager != null) {
            switch (errMsgId) {
                case FingerprintManager.ERROR_MESSAGE:
                    statusText.setText(message);
                    break;
                case -104:
                case FingerprintManager.ERROR_TIMEOUT:
                    statusText.setText(getString(R.string.enter_pin_to_unlock));
                    break;
            }
        }
    }

    /**
     * Finishes this activity after starting the main screen, so Back doesn't return to the keypad.
     */
    public void launchMainActivity() {

        Intent i = new Intent(Activity_Login.this, MainActivity.class);
        startActivity(i);

        finish();
    }

    /**
     * A positive cooldown overrides the status with the no-match text, even after a found
     * fingerprint.
     */
    @Override
    public void onFingerprintScanned(boolean fingerprintFound, long cooldownTimeRemaining) {
        if (fingerprintFound) {
            showFingerprintHint();
        } else {
            showNoMatchStatus();
        }
        if (cooldownTimeRemaining > 0) {
            statusText.setText(getString(R.string.no_match));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // `resultCode` is not checked, so the setup continues whether or not access was granted.
        // The directory creation and camera request then run as they do after a granted storage
        // permission.
        if (requestCode == 102) {
            ensureAlertsDirectory();
            requestCameraPermission();
        }
    }

    /**
     * The order matters: the theme must be read before choosing the layout, views must be bound
     * before any method touches them, and fingerprint setup must follow binding because it writes
     * the status line.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        iSelectedTheme = VaultUtils.readIntPref(this, "pref_theme", 1);

        // Inflate according to selected theme layout
        if (iSelectedTheme == 1) {
            setContentView(R.layout.activity_login_circle2);
        } else if (iSelectedTheme == 2) {
            setContentView(R.layout.activity_login_app_color);
        }


        // Hides the status bar while the keypad is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        tfLight = Typeface.createFromAsset(getAssets(), "fonts/roboto_light.ttf");
        tf = Typeface.createFromAsset(getAssets(), "fonts/roboto_regular.ttf");

        bindViews();
        applyKeypadTypeface();

        // Every theme other than 2 shows the device wallpaper behind the keypad. If the background
        // view or wallpaper can't be obtained, the exception is printed and the background is left
        // as laid out.
        if (iSelectedTheme != 2) {
            try {
                ImageView img_view_background = (ImageView) findViewById(R.id.ImageViewBackground);
                img_view_background.setVisibility(View.VISIBLE);

                Context context = this;
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                img_view_background.setImageDrawable(wallpaperDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (iSelectedTheme == 2) {
            RelativeLayout rel_main_layout;
            // Get a reference to the main layout
            rel_main_layout = (RelativeLayout) findViewById(R.id.Main_Layout);
            // Falls back to `colorPrimary` when no app colour has been saved.
            int iAppColor = VaultUtils.readIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
            rel_main_layout.setBackgroundColor(iAppColor);
        }

        // Both PINs must be loaded before any digit handler runs `checkPin`.
        sPass = VaultUtils.readStringPrefOrDefault(this, "pref_password", "");
        sFakePin = VaultUtils.readStringPrefOrDefault(this, "pref_fake_pin", "");

        // Starts the permission chain that ends in opening the camera for break-in photos.
        requestStoragePermission();

        String sTemp = VaultUtils.readStringPrefOrDefault(Activity_Login.this, "pref_random_keyboard", "false");
        // The preference holds the text "true" or "false"; only an exact "true" shuffles the keys.
        if (sTemp.equals("true")) {
            shuffleKeypadDigits();
        }

        // Adjust layout parameters

        adjustLayoutForSmallScreen();

        initFingerprint();


        // Loads an ad only when the network is connected and the pro-purchase preference is empty.
        if (VaultUtils.isNetworkConnected(this)) {
            if (VaultUtils.readStringPref(this, "pref_pro_app_purchased", "").equals("")) {
                loadAd();
            }
        }


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the fingerprint manager, if one was built, when the activity is destroyed.
        if (mFingerprintManager != null) mFingerprintManager.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. Code 100 is the camera and opens it; code 101 is
        // storage and continues to the directory and camera request. A denial shows a toast and
        // stops the chain.
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    Toast.makeText(this, "CAMERA " + getString(R.string.strPermissionIsNecessaryForBreakInAlerts), Toast.LENGTH_SHORT).show();
                }
                break;
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ensureAlertsDirectory();
                    requestCameraPermission();

                } else {
                    Toast.makeText(this, "WRITE_EXTERNAL_STORAGE " + getString(R.string.strPermissionIsNecessaryForBreakInAlerts), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Lets the fingerprint manager restore its own saved state; it is skipped when
        // construction failed.
        if (mFingerprintManager != null) mFingerprintManager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinding on each resume resets `rawPictureCallback` and re-registers the surface
        // callback that opens the camera.
        bindSurfaceView();


        // Support defaults to "false" and unlock to "true", so listening starts only after support
        // has been recorded as "true" and unlock has not been set to "false".
        String sFingerPrintSupport = VaultUtils.readStringPrefOrDefault(Activity_Login.this, "pref_fingerprint_supported", "false");
        String sFingerPrintUnlock = VaultUtils.readStringPrefOrDefault(Activity_Login.this, "pref_fingerprint_unlock", "true");

        if (sFingerPrintSupport.equals("true") && sFingerPrintUnlock.equals("true")) {
            // Start listener
            if (mFingerprintManager != null) mFingerprintManager.startListening();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the fingerprint manager save its own state alongside the activity's.
        if (mFingerprintManager != null) mFingerprintManager.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the listening started in `onResume`.
        if (mFingerprintManager != null) mFingerprintManager.stopListening();
    }

    private void showFingerprintHint() {
        statusText.setText(getString(R.string.use_fingerprint_or_enter_pin));
    }

    private void showNoMatchStatus() {
        statusText.setText(getString(R.string.no_match));
    }

    private void checkPin() {

        // Either PIN unlocks as soon as the entry equals it, whatever its length.
        if ((pin.equals(sPass)) || (pin.equals(sFakePin))) {
            setKeypadClickable(true);
            statusText.setText(getResources().getString(R.string.loading));
            // Records which PIN was accepted, so it holds the fake PIN when that one was typed.
            VaultUtils.writeStringPref(Activity_Login.this, "pref_login_pass", pin);
            launchMainActivity();
        } else {
            // Only an entry as long as the password counts as a failure. With `sPass` "1234",
            // entering "12" does nothing, while "1235" triggers the shake, the lock and the photo.
            if (pin.length() == sPass.length()) {
                // Copied because the delayed reset clears `pin` before the background save logs
                // the attempt.
                attemptedPin = pin;
                shakePinDots();

                // Keeps further taps from changing the entry until `resetPinEntry` re-enables the
                // keys.
                setKeypadClickable(false);

                new Handler().postDelayed(() -> resetPinEntry(), 500);
                // The preference defaults to "enable", so photos are taken unless it was set to
                // something else.
                if (VaultUtils.readStringPrefOrDefault(Activity_Login.this, "pref_false_attempt_selfie", "enable").equals("enable")) {
                    new CaptureIntruderSelfieTask().execute();
                }
            }
        }

        // Runs on every path, so after a failure all dots stay lit until the delayed reset clears
        // them.
        updatePinDots();
    }

    /**
     * Theme 1 toggles the ten layouts that wrap the keys; other themes toggle the key views
     * themselves.
     */
    private void setKeypadClickable(boolean clickable) {
        if (iSelectedTheme == 1) {
            RelativeLayout layOne = (RelativeLayout) findViewById(R.id.layOne);
            RelativeLayout layTwo = (RelativeLayout) findViewById(R.id.layTwo);
            RelativeLayout layThree = (RelativeLayout) findViewById(R.id.layThree);
            RelativeLayout layFour = (RelativeLayout) findViewById(R.id.layFour);
            RelativeLayout layFive = (RelativeLayout) findViewById(R.id.layFive);
            RelativeLayout laySix = (RelativeLayout) findViewById(R.id.laySix);
            RelativeLayout laySeven = (RelativeLayout) findViewById(R.id.laySeven);
            RelativeLayout layEight = (RelativeLayout) findViewById(R.id.layEight);
            RelativeLayout layNine = (RelativeLayout) findViewById(R.id.layNine);
            RelativeLayout layZero = (RelativeLayout) findViewById(R.id.layZero);

            layOne.setClickable(clickable);
            layTwo.setClickable(clickable);
            layThree.setClickable(clickable);
            layFour.setClickable(clickable);
            layFive.setClickable(clickable);
            laySix.setClickable(clickable);
            laySeven.setClickable(clickable);
            layEight.setClickable(clickable);
            layNine.setClickable(clickable);
            layZero.setClickable(clickable);
        } else {
            Button01.setClickable(clickable);
            Button02.setClickable(clickable);
            Button03.setClickable(clickable);
            Button04.setClickable(clickable);
            Button05.setClickable(clickable);
            Button06.setClickable(clickable);
            Button07.setClickable(clickable);
            Button08.setClickable(clickable);
            Button09.setClickable(clickable);
            Button10.setClickable(clickable);
            Button01.setClickable(clickable);
        }
    }

    /**
     * Plays the shake animation on the dot row as wrong-entry feedback.
     */
    private void shakePinDots() {
        Animation anim = AnimationUtils.loadAnimation(Activity_Login.this, R.anim.shake);
        layCircleDot.startAnimation(anim);
    }

    /**
     * Starts from 320x240 and keeps the last supported preview size whose width is strictly
     * between 1200 and 1400. For example, with 1280x720 and 1600x1200 supported, it picks
     * 1280x720; with neither in range it keeps 320x240. When no camera was opened, the resulting
     * exception is caught and printed.
     */
    private void startCameraPreview() {
        try {
            Camera.Parameters parameters;
            parameters = frontFacingCamera.getParameters();

            int iHeight = 120 * 2;
            int iWidth = 160 * 2;
            List<Camera.Size> localSizes = frontFacingCamera.getParameters().getSupportedPreviewSizes();

            for (int i = 0; i < localSizes.size(); i++) {

                if ((localSizes.get(i).width > 1200) && (localSizes.get(i).width < 1400)) {
                    iHeight = localSizes.get(i).height;
                    iWidth = localSizes.get(i).width;
                }
            }

            if (iWidth != 0 && iHeight != 0) {
                parameters.setPreviewSize(iWidth, iHeight);
            }
            frontFacingCamera.setParameters(parameters);

            frontFacingCamera.startPreview();
            // From here, photos are delivered to `onPreviewPhotoTaken`.
            rawPictureCallback = this::onPreviewPhotoTaken;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns every dot off, then turns on as many as the entry has digits. An entry longer than
     * four leaves every dot off.
     */
    private void updatePinDots() {
        buttonCircle1.setEnabled(false);
        buttonCircle2.setEnabled(false);
        buttonCircle3.setEnabled(false);
        buttonCircle4.setEnabled(false);

        if (pin.length() == 1) {
            buttonCircle1.setEnabled(true);
        } else if (pin.length() == 2) {
            buttonCircle1.setEnabled(true);
            buttonCircle2.setEnabled(true);
        } else if (pin.length() == 3) {
            buttonCircle1.setEnabled(true);
            buttonCircle2.setEnabled(true);
            buttonCircle3.setEnabled(true);
        } else if (pin.length() == 4) {
            buttonCircle1.setEnabled(true);
            buttonCircle2.setEnabled(true);
            buttonCircle3.setEnabled(true);
            buttonCircle4.setEnabled(true);
        }
    }

    /**
     * The popup is anchored to the forgot icon and aligned to its end edge.
     */
    private void showForgotMenu() {
        // Create a PopupMenu instance anchored to the forgot icon
        PopupMenu popup =
                new PopupMenu(this, TextView01, Gravity.END);


        popup.getMenuInflater().inflate(R.menu.menu_forgot_password, popup.getMenu());

        popup.setOnMenuItemClickListener(this::onForgotMenuItemClick);

        // showing popup.
        popup.show();
    }


    /**
     * Stores the real password, since a fingerprint unlock can't mean the fake PIN.
     */
    private void unlockSuccess() {
        VaultUtils.writeStringPref(Activity_Login.this, "pref_login_pass", sPass);
        Intent i = new Intent(Activity_Login.this, MainActivity.class);
        startActivity(i);

        finish();
    }

    /**
     * The ad view is made visible only when `onAdLoaded` fires.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        final AdView adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * -1 means there is no front camera, and then nothing is opened. If `setPreviewDisplay` throws
     * `IOException`, the camera is released and cleared. `startCameraPreview` runs on every path.
     */
    private void openCamera() {
        try {
            int frontFacingCameraId = findFrontCameraId();
            if (frontFacingCameraId != -1) {
                // A camera opened before the surface existed is kept and given the surface now.
                if (frontFacingCamera == null)
                    frontFacingCamera = Camera.open(findFrontCameraId());
                frontFacingCamera.setPreviewDisplay(surfaceHolder);
            }
        } catch (IOException ioException) {
            frontFacingCamera.release();
            frontFacingCamera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        startCameraPreview();
    }

    /**
     * Builds the manager with a 90-second timeout and a key name taken from `MainActivity`. If
     * building or querying throws, the exception is swallowed; `mFingerprintManager` may then be
     * null, which every lifecycle call checks.
     */
    private void initFingerprint() {

        try {
            // fingerprint dialog settings
            mFingerprintManager = new FingerprintManager.Builder(this, this)
                    .setTimeout(90000L)
                    .setKeyName(MainActivity.class.getSimpleName())
                    .setEnabled(true)
                    .build();

            // The fingerprint hint is shown only when hardware is present and a fingerprint is
            // enrolled.
            if (mFingerprintManager.isHardwareDetected() && mFingerprintManager.hasEnrolledFingerprints()) {
                statusText.setText(getString(R.string.use_fingerprint_or_enter_pin));
            } else {
                Log.d("TAG", "Fingerprint not supported");
            }


            String sFingerPrintSupport = VaultUtils.readStringPrefOrDefault(Activity_Login.this, "pref_fingerprint_supported", "false");
            String sFingerPrintUnlock = VaultUtils.readStringPrefOrDefault(Activity_Login.this, "pref_fingerprint_unlock", "true");
            // Either preference set to "false" stops listening and shows the plain PIN prompt,
            // overriding the hint above.
            if (sFingerPrintSupport.equals("false") || sFingerPrintUnlock.equals("false")) {
                // Stop listener
                mFingerprintManager.stopListening();
                statusText.setText(getString(R.string.enter_pin_to_unlock));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * From Android M, a missing grant is requested with code 100 and answered in
     * `onRequestPermissionsResult`. Earlier versions open the camera directly.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        100);
            } else {
                openCamera();
            }
        } else {
            openCamera();
        }
    }

    /**
     * Returns a new bitmap rotated about the origin, with filtering on.
     */
    private Bitmap rotateBitmap(Bitmap original, float degrees) {
        // Create new matrix object
        Matrix matrix = new Matrix();
        // Setup rotation degree
        matrix.postRotate(degrees);
        // Return new bitmap rotated using matrix
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    /**
     * Runs on the save task's background thread. A landscape frame is turned 270 degrees; for
     * example, 1280x720 becomes 720x1280. The dot-prefixed date is the file name, so two photos in
     * the same second share one file. The log row stores the date without the dot.
     */
    private void saveIntruderPhoto(Bitmap myImage) {
        int iHeight = myImage.getHeight();
        int iWidth = myImage.getWidth();

        if (iHeight < iWidth) {
            myImage = rotateBitmap(myImage, 270);
        }

        String sDate = new SimpleDateFormat("dd-MM-yyyy HH_mm_ss", Locale.ENGLISH).format(new Date());
        String sFileName = sDate;
        sFileName = "." + sFileName;
        String sImagePath = saveBitmapToAlerts(myImage, sFileName);
        ImageVaultDatabase vaultDatabase = new ImageVaultDatabase(this);

        // Logs the PIN of the failed attempt; a photo that could not be written is not logged.
        if (sImagePath != null)
            vaultDatabase.addAlertLog(sDate, sImagePath, attemptedPin);
    }

    /**
     * Android R and later go through the all-files dialog. Android M to Q request storage with
     * code 101. Older versions continue straight to the directory and camera steps.
     */
    private void requestStoragePermission() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.R) {
            requestAllFilesAccess();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            101);
                } else {

                    ensureAlertsDirectory();
                    requestCameraPermission();
                }
            } else {

                ensureAlertsDirectory();
                requestCameraPermission();
            }
        }
    }

    /**
     * Called from the capture task's background thread and skipped when no camera is open. The
     * preview is restarted before `takePicture`; the result goes to `rawPictureCallback`.
     */
    private void takeIntruderPicture() {
        try {
            if (frontFacingCamera != null) {
                frontFacingCamera.setDisplayOrientation(90);
                frontFacingCamera.startPreview();
                frontFacingCamera.takePicture(null, null, rawPictureCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always reports `true`, and its `onPostExecute` does nothing, so capture failures are visible
     * only as printed stack traces.
     */
    private class CaptureIntruderSelfieTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final String... params) {
            takeIntruderPicture();
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }
    }

    /**
     * Returns the index of the first front-facing camera, scanning from 0.
     */
    public int findFrontCameraId() {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1; // No front facing camera found
    }

    /**
     * Registering this activity as the holder's callback makes `surfaceCreated` open the camera
     * once the surface exists. The photo callback is reset to `onIntruderPhotoTaken` here.
     */
    public void bindSurfaceView() {
        rawPictureCallback = this::onIntruderPhotoTaken;
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);

        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps bitmap compression, file writes and the database insert off the main thread. Only the
     * first bitmap is saved.
     */
    private class SaveIntruderPhotoTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(final Bitmap... params) {
            saveIntruderPhoto(params[0]);
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
        }
    }

    // On surfaceCreated() method, we have created the camera Instance.


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder must be stored first, because `openCamera` hands it to the camera.
        surfaceHolder = holder;
        openCamera();
    }

    // Called when surface is changed
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    // Called when surface is destroyed
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (frontFacingCamera != null) {
            // Call stopPreview() to stop updating the preview surface
            frontFacingCamera.stopPreview();

            // Call release() to release the camera for use by other applications.
            frontFacingCamera.release();
            // Clearing the field lets `openCamera` open a fresh camera when the surface returns.
            frontFacingCamera = null;
        }
    }

    /**
     * Without all-files access, it shows a dialog whose Proceed button leads to `onActivityResult`
     * with code 102. With access, it continues directly.
     */
    private void requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getString(R.string.strAllFileAccessPermission))
                        .setMessage(getString(R.string.strAllFileAccessPermissionDescription))
                        .setPositiveButton(getString(R.string.strProceed), this::openAllFilesSettings)
                        .setNegativeButton(getString(R.string.strNotNow), Activity_Login::ignoreDialogClick)
                        .show();

            } else {

                ensureAlertsDirectory();
                requestCameraPermission();
            }
        }
    }

    private void ensureAlertsDirectory() {
        // `mkdirs` also creates the parent `Image Vault` folder when it is missing.
        if (!new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts").exists()) {
            new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts").mkdirs();
        }
    }

    /**
     * Creates the folder again, since a photo can arrive when the setup chain never created it. It
     * deletes a file of the same name, writes a JPEG at quality 60, and returns the absolute path,
     * or null when writing throws.
     */
    private String saveBitmapToAlerts(Bitmap bm, String title) {

        if (!new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts").exists()) {
            new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts").mkdirs();
        }

        File albumF = new File(Environment.getExternalStorageDirectory() + "/Image Vault/.Alerts");
        File imageFile = new File(albumF, title);
        if (imageFile.exists()) {
            imageFile.delete();
        }

        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            int quality = 60;
            bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // No path when writing failed.
            return null;
        }
        return imageFile.getAbsolutePath();
    }

    private void adjustLayoutForSmallScreen() {
        float scale = getResources().getDisplayMetrics().density;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int density = dm.densityDpi;

        // Applies only at 240 dpi or less. It sets the keypad to 245 by 290 dp converted to
        // pixels; with a scale of 1.5 that is 367 by 435 px after truncation.
        if (density <= 240) {
            // Adjust width:

            int widthDp = 172 + 73;
            int heightDp = 87 + 203;
            ViewGroup.LayoutParams params = linearLayout1.getLayoutParams();

            // Changes the height and width to the specified *pixels*
            params.width = (int) (widthDp * scale);
            params.height = (int) (heightDp * scale);
            linearLayout1.setLayoutParams(params);
        }
    }

    /**
     * Writes the letter group for a digit into the small label under a theme-1 key. "1" gets blank
     * spaces, "0" gets "+", and any other text leaves the label unchanged.
     */
    private void setDigitLabel(TextView btnView, String num) {
        if (num.equals("1")) {

            btnView.setText("    ");
        }
        if (num.equals("2")) {

            btnView.setText(getString(R.string.abc));
        }
        if (num.equals("3")) {

            btnView.setText(getString(R.string.def));
        }
        if (num.equals("4")) {

            btnView.setText(getString(R.string.ghi));
        }
        if (num.equals("5")) {

            btnView.setText(getString(R.string.jkl));
        }
        if (num.equals("6")) {

            btnView.setText(getString(R.string.mno));
        }
        if (num.equals("7")) {

            btnView.setText(getString(R.string.pqrs));
        }
        if (num.equals("8")) {

            btnView.setText(getString(R.string.tuv));
        }
        if (num.equals("9")) {

            btnView.setText(getString(R.string.wxyz));
        }
        if (num.equals("0")) {

            btnView.setText("+");
        }
    }

    /**
     * Theme 2 uses the regular face; every other theme uses the light face.
     */
    private void applyKeypadTypeface() {
        // Apply Typeface font to keypad
        Typeface keypadTypeface = tfLight;
        if (iSelectedTheme == 2) {
            keypadTypeface = tf;
        }
        Button01.setTypeface(keypadTypeface);
        Button02.setTypeface(keypadTypeface);
        Button03.setTypeface(keypadTypeface);
        Button04.setTypeface(keypadTypeface);
        Button05.setTypeface(keypadTypeface);
        Button06.setTypeface(keypadTypeface);
        Button07.setTypeface(keypadTypeface);
        Button08.setTypeface(keypadTypeface);
        Button09.setTypeface(keypadTypeface);
        Button10.setTypeface(keypadTypeface);
    }

    /**
     * Draws the ten digits without replacement, so each key gets a distinct digit. The index
     * `(int)(random * size)` always lies in 0..size-1, and `remove` takes out that string from the
     * remaining list.
     */
    private void shuffleKeypadDigits() {
        String temp = "";
        List<String> stringList = new ArrayList<>();  // list of available numbers
        for (int i = 0; i < 10; i++) {
            stringList.add(i + "");
        }

        temp = stringList.get((int) (Math.random() * stringList.size()));
        stringList.remove(temp);
        Button01.setText(temp);

        temp = stringList.get((int) (Math.random() * stringList.size()));
        stringList.remove(temp);
        Button02.setText(temp);

        temp = stringList.get((int) (Math.random() * stringList.size()));
        stringList.remove(temp);
        Button03.setText(temp);

        temp = stringList.get((int) (Math.random() * stringList.size()));
        stringList.remove(temp);
        Button04.setText(temp);

        temp = stringList.get((int) (Math.random() * stringList.size()));
        stringList.remove(temp);
        Button05.setText(temp);

        temp = stringList.get((int) (Math.random() * stringList.size()));
        stringList.remove(temp);
        Button06.setText(temp);

        temp = stringList.get((int) (Math.random() * stringList.size()));
        stringList.remove(temp);
        Button07.setText(temp);

        temp = stringList.get((int) (Math.random() * stringList.size()));
        stringList.remove(temp);
        Button08.setText(temp);

        temp = stringList.get((int) (Math.random() * stringList.size()));
        stringList.remove(temp);
        Button09.setText(temp);

        temp = stringList.get((int) (Math.random() * stringList.size()));
        stringList.remove(temp);
        Button10.setText(temp);


        // Under theme 1, the letter labels are rewritten to match the new digit on each key.
        if (iSelectedTheme == 1) {
            TextView Button01A = (TextView) findViewById(R.id.Button01A);
            TextView Button02A = (TextView) findViewById(R.id.Button02A);
            TextView Button03A = (TextView) findViewById(R.id.Button03A);
            TextView Button04A = (TextView) findViewById(R.id.Button04A);
            TextView Button05A = (TextView) findViewById(R.id.Button05A);
            TextView Button06A = (TextView) findViewById(R.id.Button06A);
            TextView Button07A = (TextView) findViewById(R.id.Button07A);
            TextView Button08A = (TextView) findViewById(R.id.Button08A);
            TextView Button09A = (TextView) findViewById(R.id.Button09A);
            TextView Button10A = (TextView) findViewById(R.id.Button10A);

            String value = Button01.getText().toString();
            setDigitLabel(Button01A, value);

            value = Button02.getText().toString();
            setDigitLabel(Button02A, value);

            value = Button03.getText().toString();
            setDigitLabel(Button03A, value);

            value = Button04.getText().toString();
            setDigitLabel(Button04A, value);

            value = Button05.getText().toString();
            setDigitLabel(Button05A, value);

            value = Button06.getText().toString();
            setDigitLabel(Button06A, value);

            value = Button07.getText().toString();
            setDigitLabel(Button07A, value);

            value = Button08.getText().toString();
            setDigitLabel(Button08A, value);

            value = Button09.getText().toString();
            setDigitLabel(Button09A, value);

            value = Button10.getText().toString();
            setDigitLabel(Button10A, value);
        }
    }
}
