/*
 * Decides which screen to open from saved preferences, starts it, then closes itself. With no
 * saved password it opens passcode setup. With a password, it opens security question setup,
 * pattern setup, pattern confirmation or PIN login, in that order of precedence.
 */
package com.tools.devimagevault.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.vault.VaultUtils;

import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Setup;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Setup;
import com.tools.devimagevault.patternlockactivities.Confirm_Pattern_Activity;
import com.tools.devimagevault.patternlockactivities.Set_Pattern_Activity;

public class Navigation_Activity_Hidden extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        Intent intent = null;
        // Check if password has been stored and initialized
        String password = VaultUtils.readStringPrefOrDefault(this, "pref_password", "");

        // An empty string is both the default and the "not set" value, so a stored empty password
        // counts as no password.
        if (!password.equals("")) {
            // An unset unlock type defaults to "pin", so a user with only a password and a
            // question lands on PIN login.
            String authenticationType = VaultUtils.readStringPrefOrDefault(this, "pref_unlock_type", "pin");
           String patternModelString = VaultUtils.readStringPrefOrDefault(this, "pref_pattern", "");
            String securityQuestion = VaultUtils.readStringPrefOrDefault(this, "question", "");

            // A missing security question is checked before the unlock type, so it takes precedence
            // over an existing pattern or PIN.
            if (securityQuestion.equals("")) {
                intent = new Intent(this, Activity_Settings_Security_Question_Setup.class);
            } else if (authenticationType.equals("pattern")) {
                // Pattern mode with no stored pattern goes to pattern setup rather than
                // confirmation.
                if (patternModelString.equals("")) {
                    intent = new Intent(this, Set_Pattern_Activity.class);
                } else {
                    intent = new Intent(this, Confirm_Pattern_Activity.class);
                }
            } else if (authenticationType.equals("pin")) {
                intent = new Intent(this, Activity_Login.class);
            } else {
                // Any unlock type other than "pattern" or "pin" returns here before startActivity
                // and finish, so no screen is launched and this one stays open.
                return;
            }
        } else {
            // If the password hasn't been stored then launch the setup activity
            intent = new Intent(this, Activity_Settings_Passcode_Setup.class);
        }

        startActivity(intent);
        // Finishing removes this routing screen from the back stack, so Back from the launched
        // screen does not come back here.
        finish();
    }
}
