/*
 * Lets the user replace the stored security question and answer. On start it applies the colour
 * theme picked in preferences and fills a spinner with six preset questions plus a custom entry at
 * index 6. It then preloads the saved question and answer, and a saved question that matches no
 * preset goes into the custom field with that field shown. Choosing the custom entry shows the
 * custom question card. Submit rejects a blank question or answer, then writes both to preferences
 * and closes; the up arrow closes without saving.
 */
package com.tools.devimagevault.activities.settings;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.vault.VaultUtils;

import com.tools.devimagevault.R;

import base.BaseActivity;

import java.util.ArrayList;

public class Activity_Settings_Security_Question_Change extends BaseActivity {

    /**
     * Answer input, preloaded with the saved answer.
     */
    private EditText answerField;
    /**
     * Free-text question, read only when the spinner is on the custom entry at index 6.
     */
    private EditText customQuestionField;
    /**
     * Card and label holding the custom question field; shown only while the custom entry is
     * selected.
     */
    private CardView questionCard;
    private TextView questionLabel;
    private Spinner questionSpinner;


    /**
     * Maps the stored colour number 0 to 23 onto the matching theme style, and any other number
     * leaves the theme unchanged. The checks are separate ifs, but at most one can match a given
     * number.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before setContentView so that the inflated
        // layout takes its colours.
        applyTheme();
        setContentView(R.layout.activity_security_question_setup);
        // Title and up arrow are set only when an action bar exists, which avoids calling methods
        // on null.
        if (getSupportActionBar() != null) {
            setTitle(getResources().getString(R.string.change_security_question));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.answerField = findViewById(R.id.editTextAnswer);
        this.answerField.requestFocus();
        this.questionSpinner = findViewById(R.id.spChooseQuestion);
        this.questionLabel = findViewById(R.id.textViewQuestion);
        this.questionCard = findViewById(R.id.cardViewQuestion);
        this.customQuestionField = findViewById(R.id.editTextCustomQuestion);
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(getString(R.string.strQuestionWhoIsYourBestFriend));
        arrayList.add(getString(R.string.strQuestionWhatIsYourBirthMonth));
        arrayList.add(getString(R.string.strQuestionWhatWasYourFirstCar));
        arrayList.add(getString(R.string.strQuestionWhichIsYourFavouriteMovie));
        arrayList.add(getString(R.string.strQuestionInWhatTownWasYourFirstJob));
        arrayList.add(getString(R.string.strQuestionWhatIsYourFavouriteBook));
        // The custom entry must stay last, at index 6, because the listener and the submit handler
        // test that position.
        arrayList.add(getString(R.string.strCustom));
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arrayList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.questionSpinner.setAdapter(arrayAdapter);
        // Selects the saved question when it is one of the presets. When it is not, indexOf gives
        // -1 and the next block replaces the selection with the custom entry.
        this.questionSpinner.setSelection(arrayList.indexOf(VaultUtils.readStringPrefOrDefault(this, "question", "")));
        // A stored question that is not one of the presets is shown as a custom question
        if (!arrayList.contains(VaultUtils.readStringPrefOrDefault(this, "question", ""))) {
            this.questionSpinner.setSelection(6);
            this.customQuestionField.setText(VaultUtils.readStringPrefOrDefault(this, "question", ""));
            this.questionCard.setVisibility(View.VISIBLE);
            this.questionLabel.setVisibility(View.VISIBLE);
        }
        this.answerField.setText(VaultUtils.readStringPrefOrDefault(this, "answer", ""));
        // Puts the cursor after the preloaded answer so that typing adds to the end of it.
        this.answerField.setSelection(this.answerField.getText().toString().length());
        this.questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Any preset hides the custom card and label; index 6 shows them.
                int visibility = View.GONE;
                if (position == 6) {
                    visibility = View.VISIBLE;
                }
                questionLabel.setVisibility(visibility);
                questionCard.setVisibility(visibility);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Button button = findViewById(R.id.btnSubmit);
        // Tints the button with the saved app colour, or with colorPrimary when none is stored.
        button.getBackground().setColorFilter(VaultUtils.readIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)), PorterDuff.Mode.SRC_ATOP);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String question = questionSpinner.getSelectedItem().toString();
                String answer = answerField.getText().toString();
                // For the custom entry, the typed question replaces the spinner's own label text.
                if (questionSpinner.getSelectedItemPosition() == 6) {
                    question = customQuestionField.getText().toString();
                }
                // A blank question is checked before the answer, so each press shows at most one
                // toast and nothing is saved until both are non-empty.
                if (question.equals("")) {
                    Toast.makeText(Activity_Settings_Security_Question_Change.this, getString(R.string.strQuestionMustNotBeBlank), Toast.LENGTH_SHORT).show();
                } else if (answer.equals("")) {
                    Toast.makeText(Activity_Settings_Security_Question_Change.this, getString(R.string.strAnswerMustNotBeBlank), Toast.LENGTH_SHORT).show();
                } else {
                    VaultUtils.writeStringPref(Activity_Settings_Security_Question_Change.this, "question", question);
                    VaultUtils.writeStringPref(Activity_Settings_Security_Question_Change.this, "answer", answer);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow only closes the screen, so unsaved edits are dropped.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
