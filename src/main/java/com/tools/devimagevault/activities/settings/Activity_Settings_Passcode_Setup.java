/*
 * Walks the user through choosing a PIN of at least four characters, typed twice, and saves it
 * when both entries match. Two text watchers enable or grey out the submit button from the current
 * field lengths. The click handler checks the entries in order, shakes the field at fault and
 * shows a mismatch message. On success the PIN is stored under "pref_password". If no security
 * question is saved yet, it is also stored under "pref_login_pass" and the flow goes on to
 * question setup; otherwise it returns to the main screen.
 */
package com.tools.devimagevault.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import app.vault.VaultUtils;

import com.tools.devimagevault.MainActivity;
import com.tools.devimagevault.R;

import base.BaseActivity;

public class Activity_Settings_Passcode_Setup extends BaseActivity {

    /**
     * First PIN entry; it gets focus on start so typing begins here.
     */
    private EditText pinField;
    private EditText confirmPinField;
    /**
     * TextView used as the submit button; both watchers and the click handler control whether it
     * is enabled and its text colour.
     */
    private TextView submitButton;
    /**
     * Status line for the length hint and the mismatch message.
     */
    private TextView statusText;

    /**
     * Plays the shake animation on the given field to flag empty or wrong input without opening a
     * dialog.
     */
    private void shakeView(EditText editText) {
        editText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode_setup);
        setTitle(getResources().getString(R.string.setup));
        this.pinField = findViewById(R.id.editText1);
        this.confirmPinField = findViewById(R.id.EditText01);
        this.pinField.requestFocus();
        this.submitButton = findViewById(R.id.TextView02);
        this.statusText = findViewById(R.id.textView1);
        // Starts grey and disabled because both fields are empty; a watcher enables it once enough
        // characters are typed.
        this.submitButton.setTextColor(getResources().getColor(R.color.textColorGreyLight));
        this.submitButton.setEnabled(false);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first watcher can enable the button while only the first field is filled. So
                // a press with the first field focused and the confirmation empty only moves focus
                // on and disables the button again. Example: typing 1234 enables submit, and
                // pressing it jumps to the confirmation field instead of validating.
                if (pinField.hasFocus() && confirmPinField.getText().toString().length() == 0) {
                    confirmPinField.requestFocus();
                    submitButton.setTextColor(getResources().getColor(R.color.textColorGreyLight));
                    submitButton.setEnabled(false);
                    return;
                }
                if (pinField.getText().toString().equals("")) {
                    shakeView(pinField);
                    return;
                }
                if (confirmPinField.getText().toString().equals("")) {
                    shakeView(confirmPinField);
                } else if (pinField.getText().toString().equals(confirmPinField.getText().toString())) {
                    // Matching entries: the PIN is saved first so that both following branches see
                    // it stored.
                    VaultUtils.writeStringPref(Activity_Settings_Passcode_Setup.this, "pref_password", pinField.getText().toString());
                    Intent intent;
                    // An empty stored question means first-time setup, so the PIN is also written
                    // as the login pass and the user is sent on to choose a security question.
                    if (VaultUtils.readStringPrefOrDefault(Activity_Settings_Passcode_Setup.this, "question", "").equals("")) {
                        VaultUtils.writeStringPref(Activity_Settings_Passcode_Setup.this, "pref_login_pass", pinField.getText().toString());
                        intent = new Intent(Activity_Settings_Passcode_Setup.this, Activity_Settings_Security_Question_Setup.class);
                    } else {
                        intent = new Intent(Activity_Settings_Passcode_Setup.this, MainActivity.class);
                    }
                    startActivity(intent);
                    // Finishing here keeps the back key from returning to this setup screen.
                    finish();
                } else {
                    shakeView(confirmPinField);
                    statusText.setText(getResources().getString(R.string.pins_not_match));
                }
            }
        });
        this.pinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Only this field's length is checked, so four characters here enable submit even
                // with the confirmation empty; the click handler covers that case.
                if (pinField.getText().toString().length() >= 4) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(getResources().getColor(R.color.colorWhite));
                    submitButton.setText(getResources().getString(R.string.submit));
                    statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                    return;
                }
                statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                submitButton.setTextColor(getResources().getColor(R.color.textColorGreyLight));
                submitButton.setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        this.confirmPinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Submit is enabled only when both fields hold at least four characters, e.g. 1234
                // and 123 keeps it grey; whether they are equal is left to the click handler.
                if (confirmPinField.getText().toString().length() < 4 || pinField.getText().toString().length() < 4) {
                    submitButton.setTextColor(getResources().getColor(R.color.textColorGreyLight));
                    submitButton.setEnabled(false);
                    statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                    return;
                }
                submitButton.setEnabled(true);
                submitButton.setTextColor(getResources().getColor(R.color.colorWhite));
                statusText.setText(getResources().getString(R.string.submit_to_continue));
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        ((TextView) findViewById(R.id.TextView03)).setText(getResources().getString(R.string.pin_is_required_to_launch) + " " + getResources().getString(R.string.app_name));
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
