/*
 * Asks for the current vault PIN before it may be changed. onCreate applies the saved color theme
 * and sets up one PIN field, masked or visible by preference, and keeps submit disabled until four
 * characters are typed. The click handler compares the entry with the stored pref_password. A
 * match opens Activity_Settings_Passcode_Change without the reset extra and closes this screen, so
 * the change screen returns straight to whatever launched this one.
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

import app.vault.VaultUtils;

import com.tools.devimagevault.R;

import base.BaseActivity;

public class Activity_Settings_Passcode_Confirm extends BaseActivity {

    /**
     * Holds the PIN being verified; it is cleared after each wrong attempt.
     */
    private EditText pinInput;
    private Button submitButton;
    private TextView statusText;


    /**
     * Uses the same mapping as the change screen: values 0 to 23 pick AppThemeForAll styles, and
     * any other value leaves the starting theme in place.
     */
    private void applyPasscodeTheme() {
        int colorNumber = VaultUtils.readIntPref(Activity_Settings_Passcode_Confirm.this, "pref_selected_app_color_number", 0);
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

        // Applied before setContentView so the layout inflates with the chosen theme.
        applyPasscodeTheme();

        setContentView(R.layout.activity_passcode_confirm);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.setTitle(getResources().getString(R.string.confirm_pin));
        }

        pinInput = findViewById(R.id.editText1);
        pinInput.requestFocus();

        // Masks the field unless the string preference holds something other than "false"; a
        // missing value also masks it.
        if (VaultUtils.readStringPrefOrDefault(Activity_Settings_Passcode_Confirm.this, "pref_password_visible", "false").equals("false")) {
            pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            pinInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        submitButton = findViewById(R.id.buttonSubmit);

        submitButton.getBackground().setColorFilter(VaultUtils.readIntPref(Activity_Settings_Passcode_Confirm.this, "pref_selected_app_color", ContextCompat.getColor(Activity_Settings_Passcode_Confirm.this, R.color.colorPrimary)), PorterDuff.Mode.SRC_ATOP);

        Button cancelButton = findViewById(R.id.buttonCancel);
        statusText = findViewById(R.id.textView1);
        submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Confirm.this, R.color.textColorGreyLight));
        // Stays disabled until the watcher sees at least four characters.
        submitButton.setEnabled(false);

        submitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Empty input shakes the field, shows a prompt and skips the comparison.
                if (pinInput.getText().toString().equals("")) {
                    shakeEditText(pinInput);
                    statusText.setText(getResources().getString(R.string.enter_your_pin));
                    return;
                }
                // This is an exact string comparison with the saved PIN. On success this screen
                // finishes after starting the change screen, so pressing back there does not
                // return here.
                if (pinInput.getText().toString().equals(VaultUtils.readStringPrefOrDefault(Activity_Settings_Passcode_Confirm.this, "pref_password", ""))) {
                    Intent intent = new Intent(Activity_Settings_Passcode_Confirm.this, Activity_Settings_Passcode_Change.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Clearing the field also fires the watcher, which disables submit until four
                    // characters are typed again.
                    pinInput.setText("");
                    statusText.setText(getResources().getString(R.string.pin_not_match_try_again));
                    shakeEditText(pinInput);

                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Cancel only closes this screen, without checking anything.
                finish();
            }
        });
        pinInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // For example, "12" keeps submit greyed and disabled, while "1234" makes it white
                // and enabled.
                if (pinInput.getText().toString().length() >= 4) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Confirm.this, R.color.colorWhite));
                } else {
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Confirm.this, R.color.textColorGreyLight));
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts as the back key; super is still called afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the shake animation on the given field to mark a rejected entry.
     */
    private void shakeEditText(EditText editText) {
        editText.startAnimation(AnimationUtils.loadAnimation(Activity_Settings_Passcode_Confirm.this, R.anim.shake));
    }
}
