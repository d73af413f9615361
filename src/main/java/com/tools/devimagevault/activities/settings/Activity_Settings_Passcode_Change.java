/*
 * Lets the user pick a new vault PIN by typing it twice, then saves it and updates the stored
 * vault data to the new value. onCreate applies the saved color theme and wires two PIN fields, a
 * submit control and a cancel control. Text watchers keep submit disabled until the typed PIN
 * reaches four characters, and the click handler checks the entries and saves them. The
 * FROM_PASSCODE_RESET extra, read once in onCreate, decides whether a successful save restarts at
 * the login screen or simply returns to the caller. Preferences read through VaultUtils supply the
 * theme, the field masking and the button tint.
 */
package com.tools.devimagevault.activities.settings;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.vault.ImageVaultDatabase;
import app.vault.VaultUtils;

import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.Activity_Login;

import base.BaseActivity;

public class Activity_Settings_Passcode_Change extends BaseActivity {

    /**
     * First entry of the new PIN; its length alone drives the submit state through its watcher,
     * and its text is what gets saved.
     */
    private EditText pinInput;
    /**
     * Repeat entry; it must equal pinInput exactly before anything is written.
     */
    private EditText confirmPinInput;

    /**
     * Shows hints and the mismatch message; both watchers overwrite it on every edit.
     */
    private TextView statusText;
    private Button submitButton;
    /**
     * Set from the launching intent; when true, a successful save clears the task and opens
     * Activity_Login instead of only finishing.
     */
    private boolean fromPasscodeReset = false;


    /**
     * Maps the stored color number 0 to 23 onto the matching AppThemeForAll style, so a stored 5
     * selects AppThemeForAll5. Any other value calls no setTheme, and the activity keeps the theme
     * it was started with.
     */
    private void applyPasscodeTheme() {
        int colorNumber = VaultUtils.readIntPref(Activity_Settings_Passcode_Change.this, "pref_selected_app_color_number", 0);
        if (colorNumber == 0) setTheme(R.style.AppThemeForAll);
        if (colorNumber == 1) setTheme(R.style.AppThemeForAll1);
        if (colorNumber == 2) setTheme(R.style.AppThemeForAll2);
        if (colorNumber == 3) setTheme(R.style.AppThemeForAll3);
        if (colorNumber == 4) setTheme(R.style.AppThemeForAll4);
        if (colorNumber == 5) setTheme(R.style.AppThemeForAll5);
        if (colorNumber == 6) setTheme(R.style.AppThemeForAll6);
        if (colorNumber == 7) setTheme(R.style.AppThemeForAll7);
        if (colorNumber == 8) setTheme(R.style.AppThemeForAll8);
        if (colorNumber == 9) setTheme(R.style.AppThemeForAll9);
        if (colorNumber == 10) setTheme(R.style.AppThemeForAll10);
        if (colorNumber == 11) setTheme(R.style.AppThemeForAll11);
        if (colorNumber == 12) setTheme(R.style.AppThemeForAll12);
        if (colorNumber == 13) setTheme(R.style.AppThemeForAll13);
        if (colorNumber == 14) setTheme(R.style.AppThemeForAll14);
        if (colorNumber == 15) setTheme(R.style.AppThemeForAll15);
        if (colorNumber == 16) setTheme(R.style.AppThemeForAll16);
        if (colorNumber == 17) setTheme(R.style.AppThemeForAll17);
        if (colorNumber == 18) setTheme(R.style.AppThemeForAll18);
        if (colorNumber == 19) setTheme(R.style.AppThemeForAll19);
        if (colorNumber == 20) setTheme(R.style.AppThemeForAll20);
        if (colorNumber == 21) setTheme(R.style.AppThemeForAll21);
        if (colorNumber == 22) setTheme(R.style.AppThemeForAll22);
        if (colorNumber == 23) setTheme(R.style.AppThemeForAll23);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView so the inflated views pick up the chosen theme's
        // attributes.
        applyPasscodeTheme();

        setContentView(R.layout.activity_passcode_change);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.setTitle(getResources().getString(R.string.choose_new_pin));
        }

        // getExtras is null when the activity was started with no extras, which leaves
        // fromPasscodeReset false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fromPasscodeReset = bundle.getBoolean("FROM_PASSCODE_RESET");
        }

        pinInput = findViewById(R.id.editText1);
        confirmPinInput = findViewById(R.id.EditText01);
        pinInput.requestFocus();

        // The preference is stored as a string. A missing value defaults to "false" and masks both
        // fields, while any other stored string shows the digits.
        if (VaultUtils.readStringPrefOrDefault(Activity_Settings_Passcode_Change.this, "pref_password_visible", "false").equals("false")) {
            pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            pinInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmPinInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        submitButton = findViewById(R.id.buttonSubmit);
        // Tints the button background with the saved app color, falling back to colorPrimary when
        // none is stored.
        submitButton.getBackground().setColorFilter(VaultUtils.readIntPref(Activity_Settings_Passcode_Change.this, "pref_selected_app_color", ContextCompat.getColor(Activity_Settings_Passcode_Change.this, R.color.colorPrimary)), PorterDuff.Mode.SRC_ATOP);

        TextView cancelButton = findViewById(R.id.buttonCancel);
        statusText = findViewById(R.id.textView1);
        submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Change.this, R.color.textColorGreyLight));
        // Starts disabled; only the text watchers below turn it on once enough characters are
        // typed.
        submitButton.setEnabled(false);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Submit works in two steps. Pressing it after only the first field reaches four
                // characters just moves focus to the confirm field and disables the button again,
                // so the confirm watcher must re-enable it once both fields hold at least four
                // characters.
                if (pinInput.hasFocus() && confirmPinInput.getText().toString().length() == 0) {
                    confirmPinInput.requestFocus();
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Change.this, R.color.textColorGreyLight));
                    submitButton.setEnabled(false);

                } else {

                    // Each empty check shakes the empty field and stops before any comparison or
                    // write.
                    if (pinInput.getText().toString().equals("")) {
                        shakeEditText(pinInput);
                        return;
                    } else if (confirmPinInput.getText().toString().equals("")) {
                        shakeEditText(confirmPinInput);
                        return;
                    }
                    if (pinInput.getText().toString().equals(confirmPinInput.getText().toString())) {
                        // The new PIN must differ from the decoy PIN
                        if (!VaultUtils.readStringPrefOrDefault(Activity_Settings_Passcode_Change.this, "pref_fake_pin", "").equals(pinInput.getText().toString())) {
                            // The current PIN is read before it is overwritten, because
                            // updateVaultPin needs both the old and the new value to update the
                            // stored vault records.
                            String oldPin = VaultUtils.readStringPrefOrDefault(Activity_Settings_Passcode_Change.this, "pref_password", "");
                            VaultUtils.writeStringPref(Activity_Settings_Passcode_Change.this, "pref_password", pinInput.getText().toString());
                            new ImageVaultDatabase(Activity_Settings_Passcode_Change.this).updateVaultPin(oldPin, pinInput.getText().toString());
                            // pref_login_pass moves to the new PIN only when it held the old one;
                            // otherwise it is left as it is.
                            if (VaultUtils.readStringPrefOrDefault(Activity_Settings_Passcode_Change.this, "pref_login_pass", "").equals(oldPin)) {
                                VaultUtils.writeStringPref(Activity_Settings_Passcode_Change.this, "pref_login_pass", pinInput.getText().toString());
                            }

                            // After a reset, finishAffinity drops the whole task stack so the user
                            // lands on a fresh login screen; the finish call below still runs as
                            // well.
                            if (fromPasscodeReset) {
                                startActivity(new Intent(Activity_Settings_Passcode_Change.this, Activity_Login.class));
                                finishAffinity();
                            }

                            finish();
                        } else {
                            // A new PIN equal to the decoy PIN is refused with a toast, and
                            // nothing is saved.
                            shakeEditText(confirmPinInput);
                            VaultUtils.showToast(Activity_Settings_Passcode_Change.this, getResources().getString(R.string.choose_different_pin));
                        }
                    } else {
                        // On a mismatch both fields keep what was typed, so the user can correct
                        // the confirmation.
                        shakeEditText(confirmPinInput);
                        statusText.setText(getResources().getString(R.string.pins_not_match));
                    }
                }
            }
        });

        pinInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable arg0) {
                // Only the first field's length is checked here. For example, "123" keeps submit
                // disabled with the four-character hint, while "1234" enables it even if the
                // confirm field is still empty.
                if (pinInput.getText().toString().length() >= 4) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Change.this, R.color.colorWhite));
                    submitButton.setText(getResources().getString(R.string.submit));
                    statusText.setText(getResources().getString(R.string.submit_to_continue));
                } else {
                    statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Change.this, R.color.textColorGreyLight));
                    submitButton.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        confirmPinInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable arg0) {
                // Both fields must reach four characters; shortening either one disables submit
                // again.
                if (confirmPinInput.getText().toString().length() >= 4 && pinInput.getText().toString().length() >= 4) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Change.this, R.color.colorWhite));
                    statusText.setText(getResources().getString(R.string.submit_to_continue));
                } else {
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Change.this, R.color.textColorGreyLight));
                    submitButton.setEnabled(false);
                    statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar up arrow behaves like the back key; super is still called for every item.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays the shake animation resource on the given field to mark rejected input.
     */
    private void shakeEditText(EditText editText) {
        editText.startAnimation(AnimationUtils.loadAnimation(Activity_Settings_Passcode_Change.this, R.anim.shake));
    }
}
