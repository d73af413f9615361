/*
 * Runs the first-time setup of a fake PIN. The user enters a PIN twice, and it is saved under
 * "pref_fake_pin" only when both entries match and differ from the value stored under
 * "pref_password". Text watchers on the two fields gate the Submit button on a four-character
 * minimum. The Submit handler checks focus, emptiness, match and difference, in that order, before
 * writing the preference and closing. Nothing besides that single preference is written.
 */
package com.tools.devimagevault.activities.settings;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.vault.VaultUtils;

import com.tools.devimagevault.R;

import base.BaseActivity;

public class Activity_Settings_FakePin_Setup extends BaseActivity {
    /**
     * These fields are assigned in onCreate and shared with the click and text listeners
     * registered there.
     */
    private Button submitButton;
    private TextView statusText;
    private EditText confirmEditText;
    private EditText pinEditText;

    /**
     * Chooses one of the AppThemeForAll styles from the stored color number, 0 to 23. Numbers
     * outside that range match no branch and leave the theme unchanged.
     */
    private void setAppTheme() {

        int colorNumber = VaultUtils.readIntPref(this,"pref_selected_app_color_number",0);
        if (colorNumber==0) { setTheme(R.style.AppThemeForAll); }
        if (colorNumber==1) { setTheme(R.style.AppThemeForAll1); }
        if (colorNumber==2) { setTheme(R.style.AppThemeForAll2); }
        if (colorNumber==3) { setTheme(R.style.AppThemeForAll3); }
        if (colorNumber==4) { setTheme(R.style.AppThemeForAll4); }
        if (colorNumber==5) { setTheme(R.style.AppThemeForAll5); }
        if (colorNumber==6) { setTheme(R.style.AppThemeForAll6); }
        if (colorNumber==7) { setTheme(R.style.AppThemeForAll7); }
        if (colorNumber==8) { setTheme(R.style.AppThemeForAll8); }
        if (colorNumber==9) { setTheme(R.style.AppThemeForAll9); }
        if (colorNumber==10) { setTheme(R.style.AppThemeForAll10); }
        if (colorNumber==11) { setTheme(R.style.AppThemeForAll11); }
        if (colorNumber==12) { setTheme(R.style.AppThemeForAll12); }
        if (colorNumber==13) { setTheme(R.style.AppThemeForAll13); }
        if (colorNumber==14) { setTheme(R.style.AppThemeForAll14); }
        if (colorNumber==15) { setTheme(R.style.AppThemeForAll15); }
        if (colorNumber==16) { setTheme(R.style.AppThemeForAll16); }
        if (colorNumber==17) { setTheme(R.style.AppThemeForAll17); }
        if (colorNumber==18) { setTheme(R.style.AppThemeForAll18); }
        if (colorNumber==19) { setTheme(R.style.AppThemeForAll19); }
        if (colorNumber==20) { setTheme(R.style.AppThemeForAll20); }
        if (colorNumber==21) { setTheme(R.style.AppThemeForAll21); }
        if (colorNumber==22) { setTheme(R.style.AppThemeForAll22); }
        if (colorNumber==23) { setTheme(R.style.AppThemeForAll23); }

    }

    /**
     * Shakes the given field as the only feedback for an empty entry, and alongside the status
     * text for a mismatch.
     */
    private void shakeEditText(EditText editText) {
        Animation shake = AnimationUtils.loadAnimation(Activity_Settings_FakePin_Setup.this, R.anim.shake);
        editText.startAnimation(shake);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView, or the layout would inflate with the
        // previous style.
        setAppTheme();

        setContentView(R.layout.activity_settings_fake_pin_setup);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.setup_fake_pin));
        }

        ((TextView) findViewById(R.id.TextView03)).setText(getResources().getString(R.string.fake_pin_description1) + " " + getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.fake_pin_description2));
        pinEditText = findViewById(R.id.editText1);

        pinEditText.requestFocus();
        confirmEditText = findViewById(R.id.editText2);
        submitButton = findViewById(R.id.buttonSubmit);

        Button mLogoutButton = findViewById(R.id.buttonCancel);
        statusText = findViewById(R.id.TextView01);
        // Tints the button with the saved app color, or colorPrimary when none is stored. SRC_ATOP
        // recolors the background while keeping its shape.
        submitButton.getBackground().setColorFilter(VaultUtils.readIntPref(this,"pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)), PorterDuff.Mode.SRC_ATOP);
        submitButton.setTextColor(ContextCompat.getColor(this,R.color.textColorGreyLight));
        // The button starts greyed and disabled; the text watchers below are the only code that
        // enables it.
        submitButton.setEnabled(false);

        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen directly with finish, whereas the up arrow goes through
                // onBackPressed.
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With focus still in the first field and an empty confirmation, Submit only moves
                // focus to the confirmation field. It then disables itself until both fields hold
                // four characters.
                if (pinEditText.hasFocus() && confirmEditText.getText().toString().length() == 0) {
                    confirmEditText.requestFocus();
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Setup.this,R.color.textColorGreyLight));
                    submitButton.setEnabled(false);
                    return;
                } else {
                    // The empty checks catch cases the focus shortcut misses, such as the first
                    // field being cleared while the confirmation field has focus.
                    if (pinEditText.getText().toString().equals("")) {
                        shakeEditText(pinEditText);
                        return;
                    } else if (confirmEditText.getText().toString().equals("")) {
                        shakeEditText(confirmEditText);
                        return;
                    } else if (pinEditText.getText().toString().equals(confirmEditText.getText().toString())) {


                        // A fake PIN equal to the stored "pref_password" value is refused, so the
                        // two stored values stay different.
                        if (!pinEditText.getText().toString().equals(VaultUtils.readStringPrefOrDefault(Activity_Settings_FakePin_Setup.this, "pref_password", ""))) {
                            // Saving this preference is the whole effect of a successful setup; no
                            // earlier fake PIN is read or passed on.
                            VaultUtils.writeStringPref(Activity_Settings_FakePin_Setup.this, "pref_fake_pin", pinEditText.getText().toString());
                            finish();
                        } else {
                            VaultUtils.showToast(Activity_Settings_FakePin_Setup.this, getResources().getString(R.string.choose_different_pin));
                            // Clearing the fields triggers both watchers, which disable Submit and
                            // show the four-character hint.
                            pinEditText.setText("");
                            confirmEditText.setText("");
                        }
                    } else {
                        shakeEditText(confirmEditText);
                        // On a mismatch both fields keep their text, and the status line names the
                        // problem.
                        statusText.setText(getResources().getString(R.string.pins_not_match));
                    }
                }
            }
        });

        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only this field's length is tested, so "1234" here enables Submit while the
                // confirmation is still empty. The click handler's focus shortcut then covers that
                // case.
                if (pinEditText.getText().toString().length() >= 4) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Setup.this,R.color.colorWhite));
                    submitButton.setText(getResources().getString(R.string.submit));
                    statusText.setText(getResources().getString(R.string.submit_to_continue));
                } else {
                    statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Setup.this,R.color.textColorGreyLight));
                    submitButton.setEnabled(false);
                }
            }
        });

        confirmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is enabled only when both fields reach four characters, so "12345" with
                // "123" stays disabled. Matching is checked on click.
                if (confirmEditText.getText().toString().length() >= 4 && pinEditText.getText().toString().length()>=4) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Setup.this,R.color.colorWhite));
                    statusText.setText(getResources().getString(R.string.submit_to_continue));
                } else {
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Setup.this,R.color.textColorGreyLight));
                    submitButton.setEnabled(false);
                    statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like the back key, and the call still falls through to the
            // superclass.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


}
