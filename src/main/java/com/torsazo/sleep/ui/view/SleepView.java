/*
 * Draws a sleep record as a stage chart. Each segment becomes a rectangle whose horizontal span is
 * its time within the record's start-to-end window, and whose row, out of four equal rows, depends
 * on its stage. Nothing is drawn until setSleepRecord gives a non-null record whose end is after
 * its start.
 */
package com.torsazo.sleep.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torsazo.sleep.data.pojo.SleepRecord;

import speech.sdk.SleepColors;

/**
 * A night's stages from bed time to rising: one bar per segment across the width, deeper stages
 * lower, each in its stage colour.
 */
public class SleepView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SleepRecord record;

    public SleepView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSleepRecord(SleepRecord record) {
        this.record = record;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (record == null || record.endTime <= record.startTime) {
            return;
        }
        float scale = getWidth() / (float) (record.endTime - record.startTime);
        float row = getHeight() / 4f;
        for (SleepRecord.Segment segment : record.segments) {
            // Awake goes in the top row, Rem in the second, LightSleep in the third, and any other
            // type in the bottom row. For example, in a 200-high view a LightSleep segment fills y
            // 100 to 150.
            int level = segment.type == SleepRecord.TimeType.Awake ? 0
                    : segment.type == SleepRecord.TimeType.Rem ? 1
                    : segment.type == SleepRecord.TimeType.LightSleep ? 2 : 3;
            paint.setColor(SleepColors.getSleepTypeColor(getContext(), segment.type));
            canvas.drawRect((segment.startTime - record.startTime) * scale, level * row,
                    (segment.endTime - record.startTime) * scale, (level + 1) * row, paint);
        }
    }
}
