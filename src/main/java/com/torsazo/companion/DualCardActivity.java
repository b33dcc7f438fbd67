/*
 * Shows the dual card dialog layout; when its button is pressed, it saves the no-remind checkbox
 * state through CompanionSetting and closes.
 */
package com.torsazo.companion;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.torsazo.companion.setting.CompanionSetting;

public class DualCardActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dual_card);
        Button hasSet = (Button) findViewById(R.id.has_set);
        final CheckBox checkBox = (CheckBox) findViewById(R.id.no_remind);
        hasSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is read only at this press, so leaving by the back button saves
                // nothing.
                CompanionSetting.setNotRemind(DualCardActivity.this, checkBox.isChecked());
                finish();
            }
        });
    }
}
