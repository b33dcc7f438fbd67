/*
 * Lets the user choose whether the watch crown is on the left or the right, showing the choice
 * through the two buttons' selected state and their label colours. onStart restores a saved choice
 * over the left default set in onCreate. Pressing next stores the choice, sends the hand and crown
 * type to the watch when it is connected, and opens GuideActivity.
 */
package com.torsazo.companion;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.watch.TransmitionClient;

import speech.sdk.BaseActivity;

public class CrownChooseActivity extends BaseActivity implements View.OnClickListener {

    private final static String TEXT_COLOR_NORMAL = "#ffffff";
    private final static String TEXT_COLOR_DISABLE = "#666666";

    private ImageButton mLeftCrownIb;
    private ImageButton mRightCrownIb;
    private TextView mLeftCrownTv;
    private TextView mRightCrownTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crown_choose);
        setTitle(R.string.choose_crown);
        mLeftCrownIb = (ImageButton) findViewById(R.id.left_crown);
        mRightCrownIb = (ImageButton) findViewById(R.id.right_crown);
        mLeftCrownTv = (TextView) findViewById(R.id.left_crown_label);
        mRightCrownTv = (TextView) findViewById(R.id.right_crown_label);
        mLeftCrownIb.setOnClickListener(this);
        mRightCrownIb.setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        // Left is preselected as the default; onStart replaces it whenever a crown type has been
        // saved.
        mLeftCrownIb.setSelected(true);
        mRightCrownIb.setSelected(false);

    }

    @Override
    public void onStart() {
        super.onStart();
        String crownType = CompanionSetting.getCrownType(this);
        if (!TextUtils.isEmpty(crownType)) {
            // Any saved value that is not empty and is not CROWN_LEFT is treated as right.
            if ("CROWN_LEFT".equals(crownType)) {
                setCrownLeft();
            } else {
                setCrownRight();
            }
        }
    }

    private void setCrownLeft() {
        mLeftCrownIb.setSelected(true);
        mRightCrownIb.setSelected(false);
        mLeftCrownTv.setTextColor(Color.parseColor(TEXT_COLOR_NORMAL));
        mRightCrownTv.setTextColor(Color.parseColor(TEXT_COLOR_DISABLE));
    }

    private void setCrownRight() {
        mLeftCrownIb.setSelected(false);
        mRightCrownIb.setSelected(true);
        mLeftCrownTv.setTextColor(Color.parseColor(TEXT_COLOR_DISABLE));
        mRightCrownTv.setTextColor(Color.parseColor(TEXT_COLOR_NORMAL));
    }

    private void doChooseCrown() {
        boolean isSelectRight = mRightCrownIb.isSelected();
        CompanionSetting.setCrownType(this, isSelectRight
                ? "CROWN_RIGHT"
                : "CROWN_LEFT");
        if (TransmitionClient.getInstance().isConnected()) {
            // The message is the hand type and the crown type joined by a comma, both read back
            // from settings after the save above, for example a hand value followed by
            // ",CROWN_RIGHT".
            String msg = CompanionSetting.getHandType(getApplicationContext()) + ","
                    + CompanionSetting.getCrownType(getApplicationContext());
            TransmitionClient.getInstance().sendMessage("/companion/change_hand_type", msg);
            // Marks that the hand setting reached the watch. When the watch is disconnected this
            // step is skipped, but the choice is still saved locally and GuideActivity still
            // opens.
            CompanionSetting.setSendHandToWear(this);
        }
        startActivity(new Intent(this, GuideActivity.class));
    }


    /**
     * The crown buttons only change the on-screen selection; nothing is saved or sent until next
     * is pressed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_crown: {
                setCrownLeft();
            }
            break;
            case R.id.right_crown: {
                setCrownRight();
            }
            break;
            case R.id.next: {
                doChooseCrown();
            }
            break;
        }
    }


}
