/*
 * Saves a newly drawn pattern as the lock and switches the unlock type to "pattern"; when started
 * with the FROM_FORGET extra set to "true", it then opens MainActivity.
 */
package com.tools.devimagevault.patternlockactivities;

import android.content.Intent;
import android.os.Bundle;

import app.vault.VaultUtils;

import com.tools.devimagevault.MainActivity;

import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;
import me.zhanghai.android.patternlock.SetPatternActivity;

public class Set_Pattern_Activity extends SetPatternActivity {
    @Override
    protected void onSetPattern(List<PatternView.Cell> list) {
        // Encoded with the same PatternUtils.patternToString that Confirm_Pattern_Activity
        // compares against.
        VaultUtils.writeStringPref(this, "pref_pattern", PatternUtils.patternToString(list));
        VaultUtils.writeStringPref(this, "pref_unlock_type", "pattern");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String fromForget = extras.getString("FROM_FORGET");
            if (fromForget != null) {
                if (fromForget.equals("true")) {
                    startActivity(new Intent(this, MainActivity.class));
                }
            }
        }
    }
}
