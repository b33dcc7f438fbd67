/*
 * Builds radio buttons from the feedback_categories array and preselects the one named in the
 * incoming intent. Send packs the checked category and the trimmed description into a copy of the
 * intent's extras and hands it to FeedbackManager. The Send button stays disabled while a report
 * is in flight: success closes the screen, and failure enables the button again.
 */
package com.torsazo.feedback;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.torsazo.companion.R;

import speech.sdk.BaseActivity;
import speech.sdk.FeedbackManager;
import speech.sdk.FeedbackParams;

/**
 * The feedback form: a category, a description, and Send, which sends them with the app's logs
 * and the extras this screen was opened with (wwid, type, watch facts). An empty description is
 * refused.
 */
public class FeedbackActivity extends BaseActivity {
    /** The category to check first; the first one when absent. */
    public static final String EXTRA_CATEGORY = "category";

    private RadioGroup mCategories;
    private EditText mDescription;
    private Button mSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle(R.string.feedback_title);
        mCategories = (RadioGroup) findViewById(R.id.feedback_category);
        mDescription = (EditText) findViewById(R.id.feedback_description);
        mSend = (Button) findViewById(R.id.feedback_send);

        String chosen = getIntent().getStringExtra(EXTRA_CATEGORY);
        for (String name : getResources().getStringArray(R.array.feedback_categories)) {
            RadioButton button = new RadioButton(this);
            // A generated id lets RadioGroup.check and findViewById address each button added at
            // run time.
            button.setId(View.generateViewId());
            button.setText(name);
            mCategories.addView(button);
            // The first button is checked because nothing is checked yet, and a later name equal
            // to the extra takes over, since check unchecks the rest. With the extra set to the
            // third name, the first button is checked at step 1 and the third at step 3; an
            // unknown or absent name leaves the first.
            if (name.equals(chosen) || mCategories.getCheckedRadioButtonId() == View.NO_ID) {
                mCategories.check(button.getId());
            }
        }
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String description = mDescription.getText().toString().trim();
        if (TextUtils.isEmpty(description)) {
            Toast.makeText(this, R.string.feedback_empty_description, Toast.LENGTH_SHORT).show();
            return;
        }
        // Copies the extras so the additions below don't change the intent's own bundle; without
        // extras the report holds only the category and description.
        Bundle report = getIntent().getExtras() == null
                ? new Bundle() : new Bundle(getIntent().getExtras());
        RadioButton category = (RadioButton) findViewById(mCategories.getCheckedRadioButtonId());
        // Overwrites any category extra with the text of the button actually checked.
        report.putString(EXTRA_CATEGORY, category.getText().toString());
        report.putString("description", description);
        // Disabled before sending, so a second tap can't send the same report again.
        mSend.setEnabled(false);
        Toast.makeText(this, R.string.feedback_sending, Toast.LENGTH_SHORT).show();
        FeedbackManager.getInstance().send(getApplicationContext(), report,
                new FeedbackParams.Callback() {
                    @Override
                    public void onFeedbackSendSuccess(Bundle bundle) {
                        Toast.makeText(getApplicationContext(), R.string.feedback_sent,
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onFeedbackSendFailed(Bundle bundle) {
                        Toast.makeText(getApplicationContext(), R.string.feedback_send_failed,
                                Toast.LENGTH_SHORT).show();
                        // Lets the user retry, with the text still in the form.
                        mSend.setEnabled(true);
                    }
                });
    }
}
