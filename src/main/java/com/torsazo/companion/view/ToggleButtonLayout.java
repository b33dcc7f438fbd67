package com.torsazo.companion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of options of which one is selected (a segmented switch). Each child is an option, tagged
 * with its index; a tap selects it and tells the listener, selectItem selects one without it.
 */
public class ToggleButtonLayout extends LinearLayout implements View.OnClickListener {

    public interface ToggleListener {
        void onToggle(ToggleButtonLayout layout, View view);
    }

    private ToggleListener mListener;

    public ToggleButtonLayout(Context context) {
        this(context, null);
    }

    public ToggleButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTag(i);
            child.setOnClickListener(this);
        }
    }

    public void setToggleButtonListener(ToggleListener listener) {
        mListener = listener;
    }

    public void selectItem(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    @Override
    public void onClick(View v) {
        selectItem((Integer) v.getTag());
        if (mListener != null) {
            mListener.onToggle(this, v);
        }
    }
}
