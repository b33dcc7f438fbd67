/*
 * Shows today's step count, read from the shared ActivityDataCache. The view registers itself with
 * the cache when built and refreshes each time the cache reports that loading ended.
 * unregisterListener must be called to detach it.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.health.core.data.pojo.DataType;

import speech.sdk.ActivityDataCache;
import speech.sdk.DailyAccumulator;

/**
 * Today's activity on the main screen (steps), redrawn whenever the activity data finishes
 * loading. The screen unregisters it when it goes.
 */
public class WearHealthView extends TextView implements ActivityDataCache.LoadingListener {

    public WearHealthView(Context context) {
        this(context, null);
    }

    public WearHealthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ActivityDataCache.getInstance(context).addListener(this);
        // Fills the text at once from whatever the cache holds, before any load finishes.
        refresh();
    }

    @Override
    public void setLoadingIndicator(boolean loading) {
        // Only the end of a load (false) triggers a refresh; the start of one leaves the text as
        // it is.
        if (!loading) {
            refresh();
        }
    }

    private void refresh() {
        DailyAccumulator today = ActivityDataCache.getInstance(getContext()).getLatestDay();
        // With no latest day yet, the text shows 0 steps.
        int steps = today == null ? 0 : today.getTotal(DataType.Step);
        setText(getContext().getString(R.string.health_steps_today, steps));
    }

    public void unregisterListener() {
        ActivityDataCache.getInstance(getContext()).removeListener(this);
    }
}
