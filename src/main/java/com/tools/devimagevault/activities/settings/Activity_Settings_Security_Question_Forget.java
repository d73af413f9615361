/*
 * Restores access when the user has forgotten their PIN or pattern by asking the saved security
 * question. The question is shown read-only, and the typed answer is compared with the stored
 * answer, ignoring case. A correct answer opens pattern setup if the screen was started with
 * FROM_PATTERN set to "true", and otherwise opens the passcode change screen marked as a reset. A
 * wrong answer shows a dialog and leaves the user here to try again. The colour theme from
 * preferences is applied before the layout is inflated.
 */
package com.tools.devimagevault.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import app.vault.VaultUtils;

import com.tools.devimagevault.R;
import com.tools.devimagevault.patternlockactivities.Set_Pattern_Activity;

import base.BaseActivity;

public class Activity_Settings_Security_Question_Forget extends BaseActivity {

    /**
     * Answer input; it is cleared on every check, so a wrong attempt must be typed again.
     */
    private EditText answerField;
    /**
     * True only when the starting intent carried FROM_PATTERN as the string "true"; it decides
     * which reset screen follows a correct answer.
     */
    private boolean fromPattern;

    /**
     * The caller has already read the text, so clearing the field before comparing loses nothing.
     */
    private void checkAnswer(String answer) {
        this.answerField.setText("");
        // Both sides are lower-cased, so "Rex" matches a stored "rex"; a missing stored answer is
        // treated as an empty string.
        if (answer.toLowerCase().equals(VaultUtils.readStringPrefOrDefault(this, "answer", "").toLowerCase())) {
            if (this.fromPattern) {
                VaultUtils.showToast(this, getString(R.string.strPleaseSetupNewPattern));
                Intent intent = new Intent(this, Set_Pattern_Activity.class);
                // The extra is passed as the string "true", the same form this screen uses when it
                // reads FROM_PATTERN.
                intent.putExtra("FROM_FORGET", "true");
                startActivity(intent);
                // Finishing here means back from the new pattern screen does not return to the
                // question.
                finish();
            } else {
                VaultUtils.showToast(this, getString(R.string.strPleaseSetupNewPIN));
                Intent intent = new Intent(this, Activity_Settings_Passcode_Change.class);
                // This is a boolean extra, unlike the string flag used on the pattern path.
                intent.putExtra("FROM_PASSCODE_RESET", true);
                startActivity(intent);
                // Hides the keyboard the answer field left open, since this screen stays in the
                // back stack behind the passcode screen.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(this.answerField.getWindowToken(), 0);
                }
            }
        } else {
            // Wrong answer: a dialog whose OK button only dismisses it, leaving the user here to
            // retry.
            new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.pin)).setMessage(getResources().getString(R.string.answer_not_match_try_agan)).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).show();
        }
    }

    /**
     * Maps colour numbers 0 to 23 to theme styles in the same way as the change screen; any other
     * number keeps the default theme.
     */
    private void applyTheme() {
        int colorNumber = VaultUtils.readIntPref(this, "pref_selected_app_color_number", 0);
        if (colorNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (colorNumber == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (colorNumber == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (colorNumber == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (colorNumber == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (colorNumber == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (colorNumber == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (colorNumber == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (colorNumber == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (colorNumber == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (colorNumber == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (colorNumber == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (colorNumber == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (colorNumber == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (colorNumber == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (colorNumber == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (colorNumber == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (colorNumber == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (colorNumber == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (colorNumber == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (colorNumber == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (colorNumber == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (colorNumber == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (colorNumber == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        applyTheme();
        setContentView(R.layout.activity_security_question);
        if (getSupportActionBar() != null) {
            setTitle(getResources().getString(R.string.security_question));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        EditText editText = findViewById(R.id.editTextQuestion);
        // The question is for display only, so the field cannot take focus or input.
        editText.setFocusable(false);
        editText.setText(VaultUtils.readStringPref(this, "question", ""));
        this.answerField = findViewById(R.id.editTextAnswer);
        this.answerField.requestFocus();
        Button button = findViewById(R.id.btnSave);
        button.getBackground().setColorFilter(VaultUtils.readIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)), PorterDuff.Mode.SRC_ATOP);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String answer = answerField.getText().toString();
                checkAnswer(answer);
            }
        });
        // The flag is read during onCreate, before any button press can reach checkAnswer.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String fromPatternExtra = extras.getString("FROM_PATTERN");
            if (fromPatternExtra != null && fromPatternExtra.equals("true")) {
                this.fromPattern = true;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow leaves without checking an answer.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
