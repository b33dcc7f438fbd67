/*
 * Shows the overflow part of the feature card list. onStart rebuilds the list each time the
 * activity becomes visible, keeps only the items past the first CONTENT_SIZE, and renders each one
 * as a WearContentItemView row. When no items lie beyond that point, the activity closes itself
 * instead of showing an empty page.
 */
package com.torsazo.companion;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import speech.sdk.WearContentItemView;
import speech.sdk.ToolBarActivity;
import speech.sdk.CardData;

public class TicwearContentActivity extends ToolBarActivity {

    @SuppressWarnings("unused")
    private static final String TAG = "TicwearContentActivity";

    /**
     * Container that initView clears before each rebuild, so returning to the screen does not
     * duplicate rows.
     */
    protected LinearLayout mLinearLayout;

    private List<CardData> mData;

    /**
     * Number of leading items skipped on this screen. With 14 items, indices 6 to 13 are shown,
     * which is 8 rows.
     */
    private static final int CONTENT_SIZE = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_more_layout);
        setTitle(R.string.card_control_center);
    }

    @Override
    public void onStart() {
        super.onStart();
        mData = TicwearMainUIHelper.getTicwearItems(this);
        if (mData != null && mData.size() > CONTENT_SIZE) {
            // subList returns a view over the list that getTicwearItems returned; it is not a
            // copy.
            mData = mData.subList(CONTENT_SIZE, mData.size());
            initView();
        } else {
            finish();
        }
    }

    private void initView() {
        mLinearLayout = (LinearLayout) findViewById(R.id.linearlayout);
        mLinearLayout.removeAllViews();
        if (mData.size() > 0) {
            for (int index = 0; index < mData.size(); index++) {
                CardData cardData = mData.get(index);
                // Each row spans the container's full width and takes only the height its content
                // needs.
                ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                        .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                WearContentItemView itemView = new WearContentItemView(this);
                itemView.bind(cardData);
                mLinearLayout.addView(itemView, param);
            }
        }
    }
}
