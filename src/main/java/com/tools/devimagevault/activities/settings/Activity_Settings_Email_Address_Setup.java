/*
 * Collects an email address and a user name during setup. On opening, it launches a Google account
 * picker whose chosen account name fills the email field. Save checks the email first and then the
 * name, shaking whichever field fails. Only when both pass does it store them, start MainActivity
 * and close.
 */
package com.tools.devimagevault.activities.settings;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import app.vault.VaultUtils;

import com.google.android.gms.common.AccountPicker;
import com.tools.devimagevault.MainActivity;
import com.tools.devimagevault.R;

import base.BaseActivity;

public class Activity_Settings_Email_Address_Setup extends BaseActivity {

    private EditText nameInput;
    private EditText emailInput;

    /**
     * Null or empty input is rejected before the platform email pattern is tried, and the pattern
     * must match the whole string.
     */
    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void shakeEmailInput() {
        final Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        this.emailInput.startAnimation(shakeAnimation);
    }

    private void shakeNameInput() {
        final Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        this.nameInput.startAnimation(shakeAnimation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 111 is the request code used when the picker is started below. A cancelled pick, or any
        // other result, leaves the field untouched.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            // Receiving a result from the AccountPicker
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // Whatever the user has already typed is replaced by the account name the picker
            // returns.
            this.emailInput.setText(email);
            emailInput.selectAll();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_email_address_setup);
        setTitle(getResources().getString(R.string.setup));
        this.nameInput =  findViewById(R.id.EditText01);
        this.emailInput =  findViewById(R.id.editText1);
        this.emailInput.requestFocus();

        Button saveButton =  findViewById(R.id.textView1);

        saveButton.getBackground().setColorFilter(VaultUtils.readIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)), PorterDuff.Mode.SRC_ATOP);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The email is checked first, so when both fields are bad, only the email field
                // shakes. The name is checked on a later tap.
                if (emailInput.getText().toString().equals("")
                        || !isValidEmail(emailInput.getText().toString()) == true) {
                    shakeEmailInput();
                } else if (nameInput.getText().toString().equals("")) {
                    // Focus moves to the empty name field before it shakes, so the user can type
                    // into it straight away.
                    nameInput.requestFocus();
                    shakeNameInput();
                } else if (isValidEmail(emailInput.getText().toString()) == true
                        && !nameInput.getText().toString().equals("")) {
                    // The email and the name are written before MainActivity starts. Finishing
                    // afterwards keeps this setup screen out of the back stack.
                    VaultUtils.writeStringPref(Activity_Settings_Email_Address_Setup.this, "pref_email_address", emailInput.getText().toString());
                    VaultUtils.writeStringPref(Activity_Settings_Email_Address_Setup.this, "pref_user_name", nameInput.getText().toString());
                    Intent myIntent = new Intent(Activity_Settings_Email_Address_Setup.this,
                            MainActivity.class);
                    startActivity(myIntent);
                    finish();
                }
            }
        });

        // The picker is limited to "com.google" accounts. If no activity can handle the intent,
        // the exception is caught, so the screen still opens and the email can be typed by hand.
        try {
            Intent googlePicker =
                    AccountPicker.newChooseAccountIntent(
                            null,
                            null,
                            new String[]{"com.google"},
                            false,
                            null,
                            null,
                            null,
                            null);
            startActivityForResult(googlePicker, 111);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }
}
