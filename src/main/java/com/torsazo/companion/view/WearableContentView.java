/*
 * Fills a grid with at most six card views and shows a more link only when cards are left out.
 * setContentData rebuilds the grid on each call. The owning screen gets the more click through the
 * setter and the control-center title through the getter.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsazo.companion.R;

import java.util.List;

import speech.sdk.CardData;
import speech.sdk.WearContentItemView;

/**
 * The card grid of the main screen: the first CONTENT_SIZE cards, two a row, under the control
 * center title; "more" opens the rest.
 */
public class WearableContentView extends LinearLayout {
    private static final int CONTENT_SIZE = 6;

    private TextView controlCenterTv;
    private View moreView;
    private GridLayout grid;

    public WearableContentView(Context context) {
        this(context, null);
    }

    public WearableContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.wearable_content_view, this, true);
        controlCenterTv = (TextView) findViewById(R.id.control_center);
        moreView = findViewById(R.id.content_more);
        grid = (GridLayout) findViewById(R.id.content_grid);
    }

    public TextView getControlCenterTv() {
        return controlCenterTv;
    }

    public void setMoreClickListener(OnClickListener listener) {
        moreView.setOnClickListener(listener);
    }

    public void setContentData(List<CardData> cards) {
        // Clears the previous cards, so repeated calls replace the grid rather than add to it.
        grid.removeAllViews();
        // Stops at CONTENT_SIZE: a list of 9 cards shows the first 6.
        for (int i = 0; i < cards.size() && i < CONTENT_SIZE; i++) {
            WearContentItemView item = new WearContentItemView(getContext());
            item.bind(cards.get(i));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            grid.addView(item, params);
        }
        // Exactly six cards hide more; seven or more show it.
        moreView.setVisibility(cards.size() > CONTENT_SIZE ? VISIBLE : GONE);
    }
}
