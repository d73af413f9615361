/*
 * Edits the saved email address on a themed screen. The field is prefilled from preferences with
 * all of its text selected. Save checks the address and either shakes the field or writes the
 * preference and closes. Cancel and the up arrow close the screen without writing anything.
 */
package com.tools.devimagevault.activities.settings;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.vault.VaultUtils;

import com.tools.devimagevault.R;

import base.BaseActivity;

public class Activity_Settings_Email_Address_Change extends BaseActivity {

    private EditText emailInput;

    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    /**
     * Same number-to-style mapping as the other settings screens: values 0 to 23 select a style,
     * and anything else leaves the declared theme in place.
     */
    private void applyThemeColor() {
        int colorNumber = VaultUtils.readIntPref(this, "pref_selected_app_color_number", 0);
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


    /**
     * Plays the shake animation resource on the email field as visual feedback for rejected input.
     */
    private void shakeEmailInput() {
        final Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        this.emailInput.startAnimation(shakeAnimation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved theme is applied before the layout is inflated, so the views use that style.
        applyThemeColor();
        setContentView(R.layout.activity_settings_email_address_change);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.change_email_address));
        }

        this.emailInput = findViewById(R.id.editText1);
        TextView cancelButton =  findViewById(R.id.textView1);
        TextView saveButton =  findViewById(R.id.textView2);

        // SRC_ATOP tints the save button's existing background with the saved color, or with
        // colorPrimary when none is stored, and keeps the background's shape.
        saveButton.getBackground().setColorFilter(VaultUtils.readIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)), PorterDuff.Mode.SRC_ATOP);
        this.emailInput.setText(VaultUtils.readStringPrefOrDefault(this, "pref_email_address", ""));
        // Selecting the prefilled address means the first keystroke replaces it instead of
        // appending to it.
        emailInput.selectAll();

        // cancelButton closes without saving.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If either check rejects the text, the field shakes and the stored address is
                // left as it was. Only a valid address is written, and only then does the screen
                // close.
                if (emailInput.getText().toString().equals("")
                        || !isValidEmail(emailInput.getText().toString()) == true) {
                    shakeEmailInput();
                } else {
                    VaultUtils.writeStringPref(Activity_Settings_Email_Address_Change.this, "pref_email_address", emailInput.getText().toString());
                    finish();
                }

            }
        });
    }

    /**
     * The home case calls finish and then breaks, so the method returns whatever the superclass
     * returns for that item instead of true.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
