/*
 * Lets the user pick the wrist that wears the watch and saves the choice. The left hand is
 * selected when the screen is built. onStart then redraws the screen from any stored preference.
 * Two private methods keep the buttons, label colours and check marks consistent for one side.
 * Tapping next stores the current selection and opens the crown-choice screen.
 */
package com.torsazo.companion;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.companion.setting.CompanionSetting;

import speech.sdk.BaseActivity;

public class HandChooseActivity extends BaseActivity implements View.OnClickListener{
    private ImageButton mLeftHandIb;
    private ImageButton mRightHandIb;
    private TextView mLeftHandTv;
    private TextView mRightHandTv;
    private ImageView mLeftChooserIv;
    private ImageView mRightChooserIv;

    private static final String TEXT_COLOR_NORMAL = "#ffffff";
    private static final String TEXT_COLOR_DISABLE = "#666666";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hand_choose);

        setTitle(R.string.choose_hand);

        mLeftHandIb = (ImageButton) findViewById(R.id.left_hand);
        mRightHandIb = (ImageButton) findViewById(R.id.right_hand);
        mLeftHandTv = (TextView) findViewById(R.id.left_hand_label);
        mRightHandTv = (TextView) findViewById(R.id.right_hand_label);
        mLeftChooserIv = (ImageView) findViewById(R.id.left_hand_chooser);
        mRightChooserIv = (ImageView) findViewById(R.id.right_hand_chooser);

        mLeftHandIb.setOnClickListener(this);
        mRightHandIb.setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);

        // The left hand is the default until onStart applies a stored preference. Only the
        // selection and the left check mark are set here; label colours keep their layout values.
        mLeftHandIb.setSelected(true);
        mLeftChooserIv.setVisibility(View.VISIBLE);
        mRightHandIb.setSelected(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        String handType = CompanionSetting.getHandType(this);
        // An empty or unset preference keeps the default. Any non-empty value other than
        // "HAND_LEFT" selects the right hand.
        if (!TextUtils.isEmpty(handType)) {
            if ("HAND_LEFT".equals(handType)) {
                setHandLeft();
            } else {
                setHandRight();
            }
        }
    }

    /**
     * Marks the left side as chosen: its button is selected, its label is white and its check mark
     * is shown. setHandRight applies the mirror image of this state.
     */
    private void setHandLeft() {
        mLeftHandIb.setSelected(true);
        mRightHandIb.setSelected(false);
        mLeftHandTv.setTextColor(Color.parseColor(TEXT_COLOR_NORMAL));
        mRightHandTv.setTextColor(Color.parseColor(TEXT_COLOR_DISABLE));
        mLeftChooserIv.setVisibility(View.VISIBLE);
        mRightChooserIv.setVisibility(View.GONE);
    }

    private void setHandRight() {
        mLeftHandIb.setSelected(false);
        mRightHandIb.setSelected(true);
        mLeftHandTv.setTextColor(Color.parseColor(TEXT_COLOR_DISABLE));
        mRightHandTv.setTextColor(Color.parseColor(TEXT_COLOR_NORMAL));
        mLeftChooserIv.setVisibility(View.GONE);
        mRightChooserIv.setVisibility(View.VISIBLE);
    }

    private void doChooseHand(){
        // The saved value comes only from the right button's selected state, so any state in which
        // the right button is not selected is stored as "HAND_LEFT".
        boolean rightSelected = mRightHandIb.isSelected();
        CompanionSetting.setHandType(this, rightSelected ? "HAND_RIGHT" : "HAND_LEFT");
        // This activity is not finished, so pressing back from the crown screen returns here.
        startActivity(new Intent(this, CrownChooseActivity.class));
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if(resId == R.id.left_hand) {
            setHandLeft();
        } else if(resId == R.id.right_hand) {
            setHandRight();
        } else if(resId == R.id.next) {
            doChooseHand();
        }
    }
}
