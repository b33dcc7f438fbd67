/*
 * Draws a horizontal bar chart of up to 50 pace segments, one row per distance step, with each
 * bar's length scaled against an axis split into three equal steps. setPaceData must run before
 * real data can show: it trims the list, picks the axis maximum, measures sample labels and sets
 * the view's own height from the row count. onMeasure then keeps that height, and onSizeChanged
 * builds the bar gradient once a width is known. onDraw lays out every row from these shared
 * widths, heights and offsets: a rounded bar, a value label, a change from the previous row on
 * inner rows, and a distance label left of the axis.
 */
package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.fitness.core.data.pojo.SportDataType;
import com.torsazo.wear.util.UnitsUtility;

import java.util.List;

import speech.sdk.FontHelper;
import speech.sdk.SportFormatter;
import com.torsazo.companion.R;
import speech.sdk.EmptyDataPainter;
import speech.sdk.SportShareUtils;
import speech.sdk.Segment;

public class PaceView extends View {
    private Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint changePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path gridPath = new Path();
    private LinearGradient barGradient;

    private String speedDistanceFormat;
    private String distanceUnit;
    private String timeFormatSpeed;
    private String shareTimeFormat;
    private String speedIncreaseText;
    private String speedDecreaseText;
    private int textInsideColor;
    private int speedStartColor;
    private int speedEndColor;
    private int infoStrokeWidth;
    private int dataStrokeWidth;
    /**
     * paceHeight and paceInterval are overwritten from dimension resources in loadResources;
     * bottomGap keeps 10 px and reserves the band under the rows where the axis labels sit.
     */
    private int paceHeight = 32;
    private int paceInterval = 10;
    private int bottomGap = 10;
    /**
     * Holds at most 50 segments and is only assigned when setPaceData gets a non-empty list, so
     * onDraw reads it only while empty is false.
     */
    private List<Segment> paces;
    private int textSizeSmall;
    private int textSizeLarge;
    private int speedLabelWidth;
    private int timeLabelWidth;
    /**
     * Axis maximum in the same unit as a segment's startValue; both branches of setPaceData leave
     * it a multiple of 3 so each grid step is a whole number.
     */
    private int maxPace;
    private Rect textBounds = new Rect();
    private int textHeight;
    private int speedIncreaseColor;
    private int speedDecreaseColor;
    private RectF barRect = new RectF();
    private int whiteColor;
    private int axisLabelWidth;
    /**
     * Starts true so a view drawn before setPaceData shows the placeholder instead of reading the
     * unset list.
     */
    private boolean empty = true;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Once setPaceData has run, onMeasure reports the computed height instead of the parent's
     * height spec.
     */
    private boolean layoutDone;
    private int lessThanLabelWidth;
    /**
     * Character count of the widest distance label, used in onDraw to right-align shorter labels
     * by proportion.
     */
    private int speedDistanceLabelLength;

    public PaceView(Context context) {
        super(context);
        initPaints(null, 0);
    }

    public PaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs, 0);
    }

    public PaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(attrs, defStyleAttr);
    }

    /**
     * paces must be non-null and the view must already have layout params, since paces.size() and
     * getLayoutParams().height are used directly; with an empty list maxPace stays at three steps
     * of gap.
     */
    public void setPaceData(List<Segment> paces, float max, int gap) {
        int size = paces.size();
        maxPace = gap * 3;
        empty = SportShareUtils.isEmpty(paces);
        if (!empty) {
            // Lists of 50 or more are cut to their first 50 rows, and size is updated so the
            // computed height matches the rows drawn.
            if (paces.size() < 50) {
                this.paces = paces;
            } else {
                this.paces = paces.subList(0, 50);
                size = 50;
            }
            maxPace = Math.round(max);
            // Round up so the axis splits into three whole steps.
            int remain = maxPace % 3;
            // When maxPace is already a multiple of 3, remain is 0 and a full 3 is still added: 7
            // becomes 9, but 9 becomes 12.
            maxPace += 3 - remain;
        }

        // Formatting with 10 and 10 gives a two-digit sample label; its width fixes the value and
        // change columns for every row, whatever the real values are.
        String shareTime = String.format(shareTimeFormat, 10, 10);
        valuePaint.getTextBounds(shareTime, 0, shareTime.length(), textBounds);
        timeLabelWidth = textBounds.width();
        String changeText = String.format(speedDecreaseText, 10, 10);
        changePaint.getTextBounds(changeText, 0, changeText.length(), textBounds);
        speedLabelWidth = textBounds.width();
        // The last row's label, prefixed with "<" and carrying the row count, is the widest
        // distance label, so it sets the axis label width and the text height.
        String speedDistanceText = "<" + String.format(speedDistanceFormat, size, distanceUnit);
        speedDistanceLabelLength = speedDistanceText.length();
        unitPaint.getTextBounds(speedDistanceText, 0, speedDistanceText.length(), textBounds);
        lessThanLabelWidth = textBounds.width();
        infoPaint.getTextBounds(speedDistanceText, 0, speedDistanceText.length(), textBounds);
        textHeight = textBounds.height();
        axisLabelWidth = textBounds.width();

        // An empty list still reserves space for one row, matching the single label onDraw draws
        // in the empty case.
        if (size == 0) {
            size = 1;
        }
        // For 3 rows with paceHeight 32 and paceInterval 10 this is 96 + 40 = 136 px plus padding,
        // bottomGap and one text line for the axis labels.
        measuredHeight = paceHeight * size + paceInterval * (size + 1) + getPaddingTop() + getPaddingBottom() + bottomGap + textHeight;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = measuredHeight;
        setLayoutParams(layoutParams);
        layoutDone = true;

        invalidate();
    }

    private void initPaints(AttributeSet attrs, int defStyle) {
        // Resources load first because every paint below uses the sizes, colors and stroke widths
        // read there.
        loadResources();

        barPaint.setStrokeWidth(dataStrokeWidth);
        barPaint.setStyle(Paint.Style.FILL);

        infoPaint.setStrokeWidth(infoStrokeWidth);
        infoPaint.setTextSize(textSizeSmall);
        infoPaint.setColor(textInsideColor);
        infoPaint.setStyle(Paint.Style.FILL);
        // Alpha is set after setColor because setColor replaces alpha as well; 128 draws the axis
        // and distance labels at half opacity.
        infoPaint.setAlpha(128);
        FontHelper.applyTypeface(getContext(), infoPaint);

        unitPaint.setTextSize(textSizeSmall);
        unitPaint.setColor(textInsideColor);
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setAlpha(128);

        gridPaint.setStrokeWidth(infoStrokeWidth);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setColor(whiteColor);
        gridPaint.setAlpha(0x3c);
        // Dashes of 4 px drawn and 4 px skipped for the vertical grid lines.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
        FontHelper.applyTypeface(getContext(), gridPaint);

        valuePaint.setTextSize(textSizeLarge);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setColor(whiteColor);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        FontHelper.applyTypeface(getContext(), valuePaint);

        changePaint.setTextSize(textSizeSmall);
        changePaint.setStyle(Paint.Style.FILL);
        changePaint.setTextAlign(Paint.Align.CENTER);
        FontHelper.applyTypeface(getContext(), changePaint);
    }

    private void loadResources() {
        Resources resources = getResources();
        speedDistanceFormat = resources.getString(R.string.health_sport_detail_speed_distance_format);
        distanceUnit = SportFormatter.getUnit(resources, UnitsUtility.isImperial(getContext()), SportDataType.Distance);
        timeFormatSpeed = resources.getString(R.string.health_sport_detail_time_format_speed);
        textInsideColor = resources.getColor(R.color.health_sport_text_inside);
        whiteColor = resources.getColor(android.R.color.white);
        speedStartColor = resources.getColor(R.color.health_sport_speed_start);
        speedEndColor = resources.getColor(R.color.health_sport_speed_end);
        shareTimeFormat = resources.getString(R.string.health_sport_share_time_format_speed);
        speedIncreaseText = resources.getString(R.string.health_sport_detail_speed_increase);
        speedDecreaseText = resources.getString(R.string.health_sport_detail_speed_decrease);
        speedIncreaseColor = resources.getColor(R.color.health_sport_speed_increase);
        speedDecreaseColor = resources.getColor(R.color.health_sport_speed_decrease);
        textSizeSmall = resources.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_small);
        textSizeLarge = resources.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_large);
        paceHeight = resources.getDimensionPixelSize(R.dimen.health_sport_detail_pace_height);
        paceInterval = resources.getDimensionPixelSize(R.dimen.health_sport_detail_pace_interval);
        infoStrokeWidth = resources.getDimensionPixelSize(R.dimen.health_sport_detail_info_stroke_width);
        dataStrokeWidth = resources.getDimensionPixelSize(R.dimen.health_sport_detail_data_stroke_width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Before setPaceData the parent's height is used; afterwards the height computed from the
        // row count wins over any spec.
        if (!layoutDone) {
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Built only once, after a width is known; it runs from the left padding across two thirds
        // of the width, the span the bars use, and CLAMP holds the end color past that.
        if (measuredWidth != 0 && barGradient == null) {
            barGradient = new LinearGradient(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + measuredWidth * 2 / 3, getPaddingTop(),
                    speedStartColor, speedEndColor, Shader.TileMode.CLAMP);
            barPaint.setShader(barGradient);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bars end at two thirds of the width; the right third holds the value and change columns.
        int maxX = measuredWidth * 2 / 3;
        // The axis sits 10 px right of the widest distance label so labels never overlap it.
        int axisX = getPaddingLeft() + 10 + axisLabelWidth;
        canvas.drawLine(axisX, getPaddingTop(), axisX, measuredHeight - getPaddingBottom() - textHeight / 2 - bottomGap / 2, infoPaint);
        if (empty) {
            // With no data, one "1 unit" label and one axis dot are drawn at mid-height next to
            // the placeholder.
            canvas.drawText(String.format(speedDistanceFormat, 1, distanceUnit), getPaddingLeft(), measuredHeight / 2 + textHeight / 2, infoPaint);
            canvas.drawCircle(axisX, measuredHeight / 2, 5, infoPaint);
            EmptyDataPainter.draw(canvas, empty, getPaddingLeft() + getWidth() / 2, measuredHeight / 2 + textHeight / 2, false);
        } else {
            int size = paces.size();
            // ascent is negative, so subtracting this half-sum from a y value centers the text
            // vertically on that y instead of using it as the baseline.
            int valueOffset = (int) ((valuePaint.descent() + valuePaint.ascent()) / 2);
            int changeOffset = (int) ((changePaint.descent() + changePaint.ascent()) / 2);
            for (int i = 0; i < size; i++) {
                // startValue times 60, truncated to an int, is printed as speed / 60 and speed %
                // 60; for example 5.5 gives 330, shown as 5 and 30.
                int speed = (int) (paces.get(i).startValue * 60);
                int top = i * paceHeight + (i + 1) * paceInterval + getPaddingTop();
                // Multiplying before dividing keeps precision in integer math: speed 330, span 600
                // and maxPace 9 give 198000 / 9 / 60 = 366 px.
                int w = speed * (maxX - axisX) / maxPace / 60;
                barRect.set(axisX + 3, top, axisX + 3 + w, top + paceHeight);
                // A corner radius of half the bar height gives the bar round ends.
                canvas.drawRoundRect(barRect, paceHeight / 2, paceHeight / 2, barPaint);
                canvas.drawCircle(axisX, top + paceHeight / 2, 5, infoPaint);
                valuePaint.setAlpha(0xff);
                // The center-aligned value label is placed half its column width left of the
                // change column plus a 20 px gap.
                canvas.drawText(String.format(shareTimeFormat, speed / 60, speed % 60), measuredWidth - getPaddingRight() - timeLabelWidth / 2 - speedLabelWidth - 20, top + paceHeight / 2 - valueOffset, valuePaint);
                // The first and last rows show no change text; each inner row compares with the
                // row above.
                if (i != 0 && i != size - 1) {
                    int change = speed - (int) (paces.get(i - 1).startValue * 60);
                    // A drop in value uses the increase text and color; zero or a rise uses the
                    // decrease text and color. For example 330 after 360 gives -30, shown as 0 and
                    // 30.
                    if (change < 0) {
                        change = -change;
                        changePaint.setColor(speedIncreaseColor);
                        canvas.drawText(String.format(speedIncreaseText, change / 60, change % 60), measuredWidth - getPaddingRight() - speedLabelWidth / 2 - 10, top + paceHeight / 2 - changeOffset, changePaint);
                    } else {
                        changePaint.setColor(speedDecreaseColor);
                        canvas.drawText(String.format(speedDecreaseText, change / 60, change % 60), measuredWidth - getPaddingRight() - speedLabelWidth / 2 - 10, top + paceHeight / 2 - changeOffset, changePaint);
                    }
                }
                if (i == size - 1) {
                    // The last row's "<" label is the one measured with unitPaint, so shifting
                    // left by its extra width over axisLabelWidth lines its right edge up with the
                    // others.
                    canvas.drawText("<" + String.format(speedDistanceFormat, i + 1, distanceUnit), getPaddingLeft() - (lessThanLabelWidth - axisLabelWidth), top + paceHeight / 2 + textHeight / 2, unitPaint);
                } else {
                    String distanceText = String.format(speedDistanceFormat, i + 1, distanceUnit);
                    // Shorter labels move right by their share of missing characters; a
                    // 3-character label against a 5-character widest one shifts by 2/5 of
                    // axisLabelWidth.
                    canvas.drawText(distanceText, getPaddingLeft() + axisLabelWidth * (speedDistanceLabelLength - distanceText.length()) / speedDistanceLabelLength, top + paceHeight / 2 + textHeight / 2, infoPaint);
                }
            }
        }
        // The sample formatted here only supplies text bounds for placing the axis labels; the
        // labels drawn use shareTimeFormat.
        String distance = String.format(timeFormatSpeed, 1, 0);
        infoPaint.getTextBounds(distance, 0, distance.length(), textBounds);
        // Three dashed grid lines sit at one, two and three thirds of the bar span, labelled
        // maxPace / 3 times i with zero seconds.
        for (int i = 1; i <= 3; i++) {
            int w = (maxX - axisX) * i / 3;
            gridPath.reset();
            gridPath.moveTo(axisX + w, getPaddingTop());
            gridPath.lineTo(axisX + w, measuredHeight - getPaddingBottom() - bottomGap - textBounds.height());
            canvas.drawPath(gridPath, gridPaint);
            // The label is centered on its grid line by half the sample width and vertically
            // centered in the bottomGap band under the rows.
            canvas.drawText(String.format(shareTimeFormat, maxPace / 3 * i, 0), axisX + w - textBounds.width() / 2, measuredHeight - getPaddingBottom() - bottomGap / 2 + textBounds.height() / 2 - (infoPaint.descent() + infoPaint.ascent()) / 2, infoPaint);
        }
    }
}
