/*
 * Lists the feedback_categories names and, on a tap, opens FeedbackActivity with the tapped name
 * as its category extra.
 */
package com.torsazo.feedback.ui.type;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torsazo.companion.R;
import com.torsazo.feedback.FeedbackActivity;

import speech.sdk.BaseActivity;

/**
 * The feedback categories; a tap opens the feedback form on that category, with the extras this
 * screen was opened with.
 */
public class FeedSubListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_sub_list);
        setTitle(R.string.feedback_title);
        final String[] categories = getResources().getStringArray(R.array.feedback_categories);
        ListView list = (ListView) findViewById(R.id.feedback_type_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, categories));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copying the incoming intent carries all its extras on to the form; setClass then
                // points the copy at FeedbackActivity.
                Intent intent = new Intent(getIntent());
                intent.setClass(FeedSubListActivity.this, FeedbackActivity.class);
                // Taken from the same array the form builds its buttons from, so the name matches
                // a button and is preselected.
                intent.putExtra(FeedbackActivity.EXTRA_CATEGORY, categories[position]);
                startActivity(intent);
                // Finishing the list means Back from the form skips it.
                finish();
            }
        });
    }
}
