/*
 * Draws a day ruler with three layers. A bitmap is stretched across the upper half. Below it sits
 * a rounded background track with twelve evenly spaced day numbers starting at startDay. Over the
 * track go the days passed to setDays: each run of consecutive days becomes a highlighted segment,
 * each isolated day a dot, and those numbers are redrawn in white. setDays sorts the list, stores
 * it and invalidates. onDraw reads that list without a guard, so setDays must be called before the
 * first draw. Labels, dots and segments all use the same slot width, so they line up.
 */
package com.torsazo.health.companion.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collections;
import java.util.List;

import speech.sdk.EmptyDataPainter;
import com.torsazo.companion.R;
import speech.sdk.TypefaceLoader;

public class HealthCountProgressView extends View {

    private RectF bounds = new RectF();
    private RectF rectBuffer = new RectF();

    private Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private List<Integer> dayValues;

    /**
     * First day number on the ruler, 9 until setDays replaces it; day d is drawn in slot d -
     * startDay.
     */
    private int startDay = 9;

    private int textTopSpace;
    private int lineSize;
    private int lineSpace;
    private int textSpace;
    
    private int textColorNormal;
    
    private RectF imageRect = new RectF();
    private Rect imageSrcRect = new Rect();
    private Bitmap dayBitmap;
    private Context context;

    public HealthCountProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        EmptyDataPainter.init(context.getApplicationContext());
        this.textTopSpace = context.getResources().getDimensionPixelSize(
                R.dimen.health_count_progress_line_text_top_space);
        this.lineSize = context.getResources().getDimensionPixelSize(
                R.dimen.health_count_progress_line_size);
        this.lineSpace = context.getResources().getDimensionPixelSize(
                R.dimen.health_count_progress_line_space);
        this.textSpace = context.getResources().getDimensionPixelSize(
                R.dimen.health_count_progress_line_text_space);
        textColorNormal =
                context.getResources().getColor(R.color.health_count_progress_text_normal);
        this.context = context;

        progressPaint.setColor(context.getResources().getColor(
                R.color.health_count_stat_progress));
        progressPaint.setStyle(Paint.Style.STROKE);
        // The track paint gets the same stroke width and round cap below, so a highlighted segment
        // covers the track beneath it exactly.
        progressPaint.setStrokeWidth(lineSize);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setAntiAlias(true);

        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(lineSize);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(context.getResources().getColor(R.color.health_count_progress_bg));

        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(
                R.dimen.health_count_progress_text));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColorNormal);
        textPaint.setTypeface(TypefaceLoader.loadTypeface(context.getAssets(),
                "fonts/DIN-Bold.otf"));

        // onDraw gives each dot a radius of lineSize / 2, so a lone day is as thick as a run's
        // segment.
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(context.getResources().getColor(R.color.health_count_stat_progress));

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(20);

        dayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.day_rul);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = canvas.getWidth();
        int h = canvas.getHeight();

        bounds.top = 0;
        bounds.left = lineSpace;
        bounds.right = -lineSpace + w;
        bounds.bottom = h;

        // The bitmap keeps its own height, has its bottom on the vertical middle and is stretched
        // to the width between the lineSpace margins.
        imageRect.top = h / 2 - dayBitmap.getHeight();
        imageRect.bottom = h / 2;
        imageRect.left = lineSpace;
        imageRect.right = -lineSpace + w;
        imageSrcRect.set(0, 0, dayBitmap.getWidth(), dayBitmap.getHeight());
        canvas.drawBitmap(dayBitmap, imageSrcRect, imageRect, null);

        float yLine =
                h - (dayBitmap.getHeight() + textTopSpace + lineSize / 2);

        // Integer division happens before the float conversion. For example, width 500 and
        // lineSpace 10 give 480 / 12 = 40, so slot centres fall at 30, 70, ..., 470.
        float gap = (canvas.getWidth() - lineSpace * 2) / 12;

        canvas.drawLine(lineSpace + lineSize / 2, yLine, canvas.getWidth() - lineSpace
                - lineSize / 2, yLine, bgPaint);

        int day = startDay;

        // ascent() is negative, so subtracting half of it moves the baseline down and roughly
        // centres the digits on the track.
        float textY = yLine - textPaint.ascent() / 2;

        float startX = lineSpace + gap / 2;

        textPaint.setColor(textColorNormal);

        for (int i = 0; i < 12; i++) {

            float textX = startX + gap * i;
            canvas.drawText(String.valueOf(day), textX, textY, textPaint);
            day += 1;
        }
        
        // Throws if setDays has not been called yet, since dayValues starts null.
        final int size = dayValues.size();
        boolean isDataEmpty = size == 0;
        EmptyDataPainter.draw(canvas, isDataEmpty,
                getPaddingLeft() + getWidth() / 2, getHeight() / 4, false);

        textPaint.setColor(Color.WHITE);
        // Walks the sorted list once, grouping runs. With startDay 9, gap 40 and startX 30, the
        // list [10, 11, 12, 15] gives a segment from x 70 to 150 and a dot at 270. Equal
        // neighbours do not extend a run, so a duplicate draws a second dot in the same place.
        // Days outside startDay..startDay+11 use the same formula with no clamping.
        for (int i = 0; i < size; ) {
            // Extend the run while the following days are consecutive.
            int j = i;
            // The right side is an int, so both Integers are unboxed and compared by value.
            while (j < size - 1 && dayValues.get(j) == dayValues.get(j + 1) - 1) {
                j++;
            }

            if (i == j) {
                canvas.drawCircle(
                        startX + (dayValues.get(i) - startDay) * gap,
                        yLine,
                        lineSize / 2,
                        dotPaint);
            } else {
                // Length is (j - i) slots, from the first day's slot centre to the last one's.
                canvas.drawLine(
                        startX + (dayValues.get(i) - startDay) * gap,
                        yLine,
                        startX + (dayValues.get(i) - startDay) * gap + (j - i) * gap,
                        yLine,
                        progressPaint);
            }

            for (int p = i; p <= j; p++) {
                canvas.drawText(String.valueOf(dayValues.get(p)),
                        startX + (dayValues.get(p) - startDay) * gap,
                        textY,
                        textPaint);
            }

            // After a run, i moves past the run's last element to the next unprocessed day.
            i = j + 1;
        }
    }

    public void setDays(List<Integer> days, int startDay) {
        dayValues = days;
        this.startDay = startDay;

        // Collections.sort reorders the caller's own list, since dayValues holds that same
        // reference; later changes to it show on the next draw.
        Collections.sort(dayValues);

        invalidate();
    }

}
