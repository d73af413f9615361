/*
 * Collects a security question and answer during first-time setup. A spinner offers six preset
 * questions and a custom entry at index 6, which shows a card for typing your own question.
 * Submitting a blank question or answer shows a toast and saves nothing. Otherwise both are saved
 * to preferences, the flow moves on to email address setup, and this screen finishes.
 */
package com.tools.devimagevault.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.vault.VaultUtils;

import com.tools.devimagevault.R;

import base.BaseActivity;

import java.util.ArrayList;

public class Activity_Settings_Security_Question_Setup extends BaseActivity {

    private EditText answerField;
    /**
     * Free-text question, read only when the custom entry is selected.
     */
    private EditText customQuestionField;
    private CardView questionCard;
    private TextView questionLabel;
    private Spinner questionSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_question_setup);
        setTitle(getString(R.string.security_question_setup));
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
        // The custom entry must stay seventh, at index 6, because the listener and the submit
        // handler test that position.
        arrayList.add(getString(R.string.strCustom));
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arrayList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.questionSpinner.setAdapter(arrayAdapter);
        this.questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The custom card and label stay hidden for presets and appear for index 6.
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
        ((Button) findViewById(R.id.btnSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For presets the spinner label is the question; at index 6 the custom text
                // replaces it.
                String question = questionSpinner.getSelectedItem().toString();
                String answer = answerField.getText().toString();
                if (questionSpinner.getSelectedItemPosition() == 6) {
                    question = customQuestionField.getText().toString();
                }
                // A blank question is reported before a blank answer, so each press shows at most
                // one toast and saves nothing.
                if (question.equals("")) {
                    VaultUtils.showToast(Activity_Settings_Security_Question_Setup.this, getString(R.string.security_can_not_be_blank));
                } else if (answer.equals("")) {
                    VaultUtils.showToast(Activity_Settings_Security_Question_Setup.this, getString(R.string.security_answer_can_not_be_blank));
                } else {
                    // Stores the pair under the "question" and "answer" keys that the change and
                    // recovery screens read.
                    VaultUtils.writeStringPref(Activity_Settings_Security_Question_Setup.this, "question", question);
                    VaultUtils.writeStringPref(Activity_Settings_Security_Question_Setup.this, "answer", answer);
                    Intent intent = new Intent(Activity_Settings_Security_Question_Setup.this, Activity_Settings_Email_Address_Setup.class);
                    startActivity(intent);
                    // Finishing here means back from email setup does not return to this screen.
                    finish();
                }
            }
        });
    }
}
