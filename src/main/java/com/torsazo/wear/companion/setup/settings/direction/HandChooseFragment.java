/*
 * Shows a setup page where the user picks the left or right hand. The flow matches the crown page:
 * setTextStatus maps the toggle to mValue 0 for left and 1 for right and updates the image and
 * label colours. sendHandToWear only messages the watch on "/setup/msg_hand", and the hand type is
 * written to CompanionSetting only by doChooseHand when Next is pressed. Back and Next each move
 * the parent SettingsFragment's pager by one page.
 */
package com.torsazo.wear.companion.setup.settings.direction;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.companion.view.ToggleButtonLayout;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;

import speech.sdk.DebugLogger;

public class HandChooseFragment extends Fragment implements View.OnClickListener,ToggleButtonLayout.ToggleListener {
    private final static String TAG = "HandChooseFragment";

    private ImageView mHandImg;
    private ToggleButtonLayout mToggleButton;

    /**
     * Stays at -1 until onViewCreated selects item 0; every later value comes from setTextStatus.
     */
    private int mValue = -1;
    private int mBlueColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hand_choose, null);
        view.setAlpha(0.3f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.next_btn).setOnClickListener(this);

        mHandImg = (ImageView) view.findViewById(R.id.hand_img);

        mToggleButton = (ToggleButtonLayout) view.findViewById(R.id.hand_toggle);
        mToggleButton.setToggleButtonListener(this);

        mBlueColor = getResources().getColor(R.color.main_btn_color);
        // Left is the default choice if Next is pressed without toggling.
        mToggleButton.selectItem(0);
        setTextStatus(0);
    }

    private void setTextStatus(int status) {
        mValue = status;
        // A status other than 0 or 1 updates mValue but nothing on screen.
        switch (status) {
            case 0:
                mHandImg.setImageResource(R.drawable.l_hand);
                ((TextView) mToggleButton.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView) mToggleButton.getChildAt(1)).setTextColor(mBlueColor);
                break;
            case 1:
                mHandImg.setImageResource(R.drawable.r_hand);
                ((TextView) mToggleButton.getChildAt(0)).setTextColor(mBlueColor);
                ((TextView) mToggleButton.getChildAt(1)).setTextColor(Color.WHITE);
                break;
        }
    }

    private void sendHandToWear() {
        // Inverted on the wire: left (0) is sent as "1", and right (1), like any other value, as
        // "0".
        if (mValue == 0) {
            TransmitionClient.getInstance().sendMessage("/setup/msg_hand", String.valueOf(1));
            DebugLogger.log(TAG, "send to wear :/setup/msg_hand:1");
        } else {
            TransmitionClient.getInstance().sendMessage("/setup/msg_hand", String.valueOf(0));
            DebugLogger.log(TAG, "send to wear :/setup/msg_hand:0");
        }
    }

    private void doChooseHand() {
        // Maps 1 to HAND_RIGHT and any other value to HAND_LEFT.
        String status = "HAND_LEFT";
        if (mValue == 1) {
            status = "HAND_RIGHT";
        }

        sendHandToWear();

        // Stored after the watch is told; toggling alone sends messages but never writes this
        // setting.
        CompanionSetting.setHandType(getActivity(), status);
    }

    @Override
    public void onToggle(ToggleButtonLayout layout, View V) {
        // Needs an Integer tag on the clicked view, and a null tag fails on unboxing; tags other
        // than 0 or 1 resend the unchanged mValue.
        switch ((Integer) V.getTag()) {
            case 0:
                setTextStatus(0);
                break;
            case 1:
                setTextStatus(1);
                break;
        }

        // Every toggle is pushed to the watch straight away.
        sendHandToWear();
    }

    private void back() {
        SettingsFragment fragment = (SettingsFragment) getParentFragment();
        CustomViewPager pager = fragment.getViewPager();
        // Moves back one page with smooth scrolling and leaves the adapter's list untouched.
        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
    }

    private void next() {
        SettingsFragment fragment = (SettingsFragment) getParentFragment();
        CustomViewPager pager = fragment.getViewPager();
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            back();
        } else if (id == R.id.next_btn) {
            doChooseHand();
            next();
        }
    }
}
