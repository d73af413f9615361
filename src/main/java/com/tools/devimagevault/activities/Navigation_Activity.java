package com.tools.devimagevault.activities;

import fingerprint.CallbackFingerprint;
import fingerprint.FingerprintManager;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.vault.VaultUtils;

import com.tools.devimagevault.MainActivity;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Setup;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Setup;
import com.tools.devimagevault.patternlockactivities.Confirm_Pattern_Activity;
import com.tools.devimagevault.patternlockactivities.Set_Pattern_Activity;

/**
 * Launches the passcode setup, security question setup or unlock screen depending on
 * what properties are already saved, then finishes.
 */
public class Navigation_Activity extends AppCompatActivity implements CallbackFingerprint {
    FingerprintManager fingerprintManager;

    /**
     * Records whether fingerprint unlock can be offered. The value is "true" only when hardware is
     * available and at least one fingerprint is enrolled. If building the manager or querying it
     * throws, nothing is written and the earlier value stays.
     */
    private void setupFingerprint() {
        try {
            // Initialize FingerprintManager
            fingerprintManager = new FingerprintManager.Builder(this, this)
                    .setTimeout(90000L)
                    .setKeyName(MainActivity.class.getSimpleName())
                    .setEnabled(true)
                    .build();

            VaultUtils.writeStringPref(this,"pref_fingerprint_supported",fingerprintManager.isHardwareDetected()  && fingerprintManager.hasEnrolledFingerprints() ? "true" : "false");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both callbacks are empty because this screen only probes fingerprint capability and never
     * starts an authentication itself.
     */
    @Override
    public void onAuthenticationResult(boolean withFingerprint, int errMsgId, CharSequence message) {
    }

    @Override
    public void onFingerprintScanned(boolean fingerprintFound, long cooldownTimeRemaining) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        setupFingerprint();

        Intent intent = null;
        // Check if password has been stored and initialized
        String password = VaultUtils.readStringPrefOrDefault(this,
                "pref_password", "");
        // Check order matters. No password goes to passcode setup. Next, a missing security question
        // wins over the unlock type, so a saved pattern is not used until the question is set up.
        if (!password.equals("")) {
            // The unlock type defaults to "pin" when it was never saved, so such installs go to
            // the PIN login.
            String authenticationType = VaultUtils.readStringPrefOrDefault(this,
                    "pref_unlock_type", "pin");
            String patternModelString = VaultUtils.readStringPrefOrDefault(this,
                    "pref_pattern", "");
            String securityQuestion = VaultUtils.readStringPrefOrDefault(this, "question", "");

            if (securityQuestion.equals("")){
                intent = new Intent(this, Activity_Settings_Security_Question_Setup.class);
            }else if (authenticationType.equals("pattern")) {
                // A "pattern" unlock type with no saved pattern sends the user to draw one;
                // otherwise the saved pattern is confirmed.
                if (patternModelString.equals("")) {
                    intent = new Intent(this, Set_Pattern_Activity.class);
                } else {
                    intent = new Intent(this, Confirm_Pattern_Activity.class);
                }
            } else if (authenticationType.equals("pin")) {
                intent = new Intent(this, Activity_Login.class);
            } else {
                return;
            }
        } else {
            // If the password hasn't been stored then launch the setup activity
            intent = new Intent(this, Activity_Settings_Passcode_Setup.class);
        }

        startActivity(intent);
        // Finishing removes this routing screen from the back stack, so Back from the launched
        // screen does not return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fingerprintManager != null)
            fingerprintManager.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (fingerprintManager != null)
            fingerprintManager.stopListening();
    }
}
