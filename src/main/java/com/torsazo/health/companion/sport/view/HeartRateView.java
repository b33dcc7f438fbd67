/*
 * Draws a heart-rate chart: a gradient-stroked curve of samples over a time axis, filled improve
 * and lose ranges, a tool-tip at one highlighted sample, dashed grid lines at fractions of an
 * age-derived dangerous rate, and zone labels. setData stores the inputs and calls updateShader.
 * updateShader, also run from onSizeChanged, rebuilds the gradient, the curve points and the range
 * paths for the current size. onMeasure sets contentWidth and viewHeight, which every builder and
 * drawer reads, so geometry is only correct after a measure pass. onDraw draws the curve, ranges
 * and tool-tip only when data is present, and always draws the grid and labels.
 */
package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.torsazo.health.common.data.pojo.HeartRateLevel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import speech.sdk.ColorInterpolator;
import speech.sdk.EmptyDataPainter;
import speech.sdk.FontHelper;
import speech.sdk.LevelSample;
import speech.sdk.R;
import speech.sdk.SportShareUtils;

/**
 * display heart rate data.
 */
public class HeartRateView extends View {
    /**
     * the small text size.
     */
    private int smallTextSize;

    /**
     * the large text size.
     */
    private int largeTextSize;

    /**
     * the rate height.
     */
    private int rateHeight = 30;

    /**
     * the heart rate view height.
     */
    private int viewHeight;

    /**
     * how much segment divide time axis
     */
    private int timeSegments = 3;

    /**
     * minutes covered by one time segment.
     */
    private int timeStep;

    /**
     * the width of the content area, without padding.
     */
    private int contentWidth;

    /**
     * the format for time.
     */
    private String timeFormat;

    /**
     * the label for rest.
     */
    private String restLabel;

    /**
     * the label for warmUp.
     */
    private String warmUpLabel;

    /**
     * the label for fatBurn.
     */
    private String fatBurnLabel;

    /**
     * the label for aerobic.
     */
    private String aerobicLabel;

    /**
     * the label for anaerobic.
     */
    private String anaerobicLabel;

    /**
     * the label for dangerous.
     */
    private String dangerousLabel;

    /**
     * the unit of heart rate's value.
     */
    private String unit;

    /**
     * the color used for the dangerous level.
     */
    private int dangerousColor;

    /**
     * the common normal color for texts.
     */
    private int labelColor;

    /**
     * The color for the tool-tip.
     */
    private int tooltipColor;

    /**
     * the background paint for lose ranges.
     */
    private Paint loseBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * the background paint for improve ranges.
     */
    private Paint improveBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fill paint shared by both improve and lose area paths; the two kinds differ only in the
     * background paint of their baseline strips.
     */
    private Paint loseImprovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * the tool-tip to show for some heart rate view.
     */
    private Path tooltipPath = new Path();

    /**
     * The curve data.
     */
    private Path curvePath = new Path();

    /**
     * The info text paint, used for tool-tip.
     */
    private Paint infoTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Stroke paint for the curve; its shader is set to the current gradient on every draw.
     */
    private Paint dataStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * the paint for detailed text.
     */
    private Paint detailTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * the stroke width for the info text and the grid lines.
     */
    private int infoStrokeWidth;

    /**
     * the dashed line paint used for the grid lines.
     */
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused for each dashed grid line; drawGrid resets it before building each line.
     */
    private Path gridLinePath = new Path();

    /**
     * notify data is not enough to draw the complete pictures.
     */
    private boolean empty = true;

    /**
     * stroke width for data.
     */
    private int dataStrokeWidth;

    /**
     * user age, used to calculate the dangerous heart rate.
     */
    private int age;

    /**
     * the heart rate for dangerous state.
     */
    private int dangerHeartRate;

    /**
     * the heart rate samples.
     */
    private List<LevelSample> records;

    /**
     * Index into records of the sample the tool-tip points at; buildCurve copies that point into
     * highlightX/highlightY and draws a straight segment into it.
     */
    private int highlightIndex;

    /**
     * the position of the highlighted sample in the graph.
     */
    private float highlightX, highlightY;

    /**
     * Value printed in the tool-tip; it comes from setData's highlightValue, not from the samples.
     */
    private int currentHeartRate;

    /**
     * improve and lose ranges, given as pairs of start and end indices.
     */
    private List<Integer> improveRanges;
    private List<Integer> loseRanges;
    /**
     * Closed fill paths, one per start/end pair, built by buildRangePaths; null when there are no
     * ranges, which drawRanges then skips.
     */
    private List<Path> improvePaths;
    /**
     * Four-pixel strips on the baseline, one per improve path and at the same index.
     */
    private List<RectF> improveRects;
    /**
     * Same layout as improvePaths and improveRects, for the lose ranges.
     */
    private List<Path> losePaths;
    private List<RectF> loseRects;

    /**
     * the total point's list.
     */
    private List<PointF> points = new ArrayList<>();

    /**
     * vertical gradient used for the curve and the tool-tip color.
     */
    private LinearGradient gradient;

    /**
     * reusable text bounding box.
     */
    private Rect textBounds = new Rect();

    /**
     * temp parameter.
     */
    private RectF rect = new RectF();

    /**
     * the label's height.
     */
    private int labelHeight;

    /**
     * Each constructor hands attrs and style to initPaints, which reads only resources.
     */
    public HeartRateView(Context context) {
        super(context);
        initPaints(null, 0);
    }

    public HeartRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs, 0);
    }

    public HeartRateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(attrs, defStyle);
    }

    /**
     * Rebuilds everything derived from viewHeight and contentWidth; it does nothing when empty, so
     * records may be unset then.
     */
    private void updateShader() {
        if (!empty) {
            // Stop fractions along the height for the five colors, ascending and matched one to
            // one with the colors array.
            float[] pos = {0.09090909F, 0.2909091F, 0.4909091F, 0.5909091F, 1.0F};

            int[] colors = {getResources().getColor(R.color.health_sport_heart_rate_maximum),
                    getResources().getColor(R.color.health_sport_heart_rate_second),
                    getResources().getColor(R.color.health_sport_heart_rate_third),
                    getResources().getColor(R.color.health_sport_heart_rate_fourth),
                    getResources().getColor(R.color.health_sport_heart_rate_minimum)};
            // Same x at both ends makes the gradient vertical: the maximum color at the top of the
            // content area, the minimum at the bottom, clamped beyond.
            gradient = new LinearGradient(getPaddingLeft(), getPaddingTop(), getPaddingLeft(), getPaddingTop() + viewHeight,
                    colors, pos, Shader.TileMode.CLAMP);

            //rebuild path for new height
            buildCurve();

            // Picks the gradient color at the highlighted point's height so the tool-tip matches
            // the curve there; it relies on buildCurve having just set highlightY. Example: a
            // point halfway down gives fraction 0.5, between the third and fourth stops.
            tooltipColor = ColorInterpolator.interpolateColor(colors, pos, (highlightY - getPaddingTop()) / viewHeight);
            // Range paths read the points list, so they must be built after buildCurve.
            buildRangePaths();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs after measuring, so viewHeight and contentWidth are current for the rebuild.
        updateShader();
    }

    private void updateDangerHeartRate() {
        // Becomes the divisor of every sample's y in buildCurve and the top grid line in drawGrid.
        this.dangerHeartRate = HeartRateLevel.startHeartRateOf(HeartRateLevel.DANGEROUS, age);
    }

    /**
     * Set heart rate data for view.
     *
     * @param records the heart rate samples.
     * @param age user age, used to calculate the dangerous heart rate.
     * @param improveRanges improve ranges as pairs of start and end indices.
     * @param loseRanges lose ranges as pairs of start and end indices.
     * @param highlightIndex the index of the sample the tool-tip points at.
     * @param highlightValue the heart rate shown in the tool-tip.
     * @param timeStep minutes covered by one time segment.
     */
    public void setData(List<LevelSample> records, int age, List<Integer> improveRanges, List<Integer> loseRanges, int highlightIndex, int highlightValue,
            int timeStep) {
        this.age = age;
        // When empty, records and ranges keep their previous values, but nothing reads them
        // because building and drawing skip on empty.
        this.empty = SportShareUtils.isEmpty(records);
        this.timeStep = timeStep;
        // Needed before updateShader, since buildCurve scales y by dangerHeartRate.
        updateDangerHeartRate();
        if (!empty) {
            this.records = records;
            this.highlightIndex = highlightIndex;
            this.improveRanges = improveRanges;
            this.loseRanges = loseRanges;
            this.currentHeartRate = highlightValue;
            String text = dangerHeartRate + unit;
            infoTextPaint.getTextBounds(text, 0, text.length(), textBounds);
        }
        // Label height is measured from the time format filled with 10, so it does not depend on
        // the real times; textBounds is left holding this box, and onMeasure reads its height.
        String time = String.format(timeFormat, 10);
        detailTextPaint.getTextBounds(time, 0, time.length(), textBounds);
        labelHeight = textBounds.height();
        // Rebuilds geometry for the new data at the current size, then requests a redraw.
        updateShader();
        invalidate();
    }

    /**
     * Runs from every constructor; loadLabels must come first because the colors and sizes set
     * below come from it.
     */
    private void initPaints(AttributeSet attrs, int defStyle) {
        //load labels
        loadLabels();
        loseImprovePaint.setColor(getResources().getColor(R.color.health_sport_heart_lose_improve_path));
        loseImprovePaint.setStyle(Paint.Style.FILL);

        loseBackgroundPaint.setColor(getResources().getColor(R.color.health_sport_heart_lose_background));
        improveBackgroundPaint.setColor(getResources().getColor(R.color.health_sport_heart_improve_background));

        infoTextPaint.setStrokeWidth(infoStrokeWidth);
        infoTextPaint.setTextSize(largeTextSize);
        FontHelper.applyTypeface(getContext(), infoTextPaint);
        infoTextPaint.setStyle(Paint.Style.FILL);

        detailTextPaint.setTextSize(smallTextSize);
        FontHelper.applyTypeface(getContext(), detailTextPaint);
        detailTextPaint.setColor(labelColor);
        // Alpha is set after setColor because setColor replaces the whole ARGB value, alpha
        // included.
        detailTextPaint.setAlpha(0x80);
        detailTextPaint.setStyle(Paint.Style.FILL);

        dataStrokePaint.setStrokeWidth(dataStrokeWidth);
        dataStrokePaint.setColor(labelColor);
        dataStrokePaint.setStyle(Paint.Style.STROKE);

        gridPaint.setStrokeWidth(infoStrokeWidth);
        FontHelper.applyTypeface(getContext(), gridPaint);
        gridPaint.setColor(labelColor);
        gridPaint.setAlpha(0x3c);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Dashes of 4 px drawn, 4 px gap.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
    }

    private void loadLabels() {
        Resources res = getResources();
        restLabel = res.getString(R.string.heart_level_rest_long);
        warmUpLabel = res.getString(R.string.heart_level_warm_up_long);
        fatBurnLabel = res.getString(R.string.heart_level_fat_burn_long);
        aerobicLabel = res.getString(R.string.heart_level_aerobic_long);
        anaerobicLabel = res.getString(R.string.heart_level_anaerobic_long);
        dangerousLabel = res.getString(R.string.heart_level_dangerous_long);
        labelColor = res.getColor(android.R.color.white);
        timeFormat = res.getString(R.string.health_sport_detail_time_format);
        dangerousColor = res.getColor(R.color.health_sport_heart_rate_dangerous);
        unit = res.getString(R.string.health_sport_data_unit_heartrate);
        smallTextSize = res.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_small);
        largeTextSize = res.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_large);
        // Replaces the field default; a sample equal to dangerHeartRate sits ten of these steps
        // above the baseline.
        rateHeight = res.getDimensionPixelSize(R.dimen.health_sport_detail_rate_height);
        infoStrokeWidth = res.getDimensionPixelSize(R.dimen.health_sport_detail_info_stroke_width);
        dataStrokeWidth = res.getDimensionPixelSize(R.dimen.health_sport_detail_data_stroke_width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // contentWidth excludes horizontal padding; all x positions add getPaddingLeft back.
        contentWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Height ignores heightMeasureSpec: 12 rate steps (the dangerous line is at 10), the text
        // height in textBounds, 20 px spacing and padding. Example: rateHeight 30, text 20, no
        // padding gives 360 + 20 + 20 = 400.
        viewHeight = rateHeight * 12 + textBounds.height() + 20 + getPaddingBottom() + getPaddingTop();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), viewHeight);
        // From here on viewHeight is the content height without padding; every y computation adds
        // getPaddingTop.
        viewHeight -= getPaddingTop() + getPaddingBottom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!empty) {
            // The shader is set on each draw because updateShader replaces the gradient on every
            // resize or data change.
            dataStrokePaint.setShader(gradient);
            canvas.drawPath(curvePath, dataStrokePaint);
            drawRanges(canvas);
            drawTooltip(canvas);
        }
        // Grid and labels are drawn even without data, so the axes always appear.
        drawGrid(canvas);
    }

    /**
     * draw improve or lose for heart rate.
     *
     * @param canvas the canvas
     */
    private void drawRanges(Canvas canvas) {
        // Each fill path is drawn first and its strip on top; paths and rects share an index.
        if (improvePaths != null) {
            for (int i = 0, size = improvePaths.size(); i < size; i++) {
                canvas.drawPath(improvePaths.get(i), loseImprovePaint);
                canvas.drawRect(improveRects.get(i), improveBackgroundPaint);
            }
        }
        if (losePaths != null) {
            for (int i = 0, size = losePaths.size(); i < size; i++) {
                canvas.drawPath(losePaths.get(i), loseImprovePaint);
                RectF loseRect = loseRects.get(i);
                canvas.drawRect(loseRect, loseBackgroundPaint);
            }
        }
    }

    /**
     * Bubble is a rounded box with a small downward triangle whose tip is at the highlighted
     * point, filled in tooltipColor, with the text in labelColor.
     */
    private void drawTooltip(Canvas canvas) {
        infoTextPaint.setColor(tooltipColor);
        String infoStr = Math.round(currentHeartRate) + unit;
        infoTextPaint.getTextBounds(infoStr, 0, infoStr.length(), textBounds);
        int textHeight = textBounds.height();
        int textWidth = textBounds.width();
        // Radius is half the text height plus 5, so the box ends are fully rounded.
        int radius = textHeight / 2 + 5;
        int startX = (int) highlightX;
        int startY = (int) highlightY;

        // Keeps the box inside the view: centered on the point, then clamped to [0, usefulWidth].
        // Example: width 300, text 60, radius 15 gives usefulWidth 210; a point at 290 gives x =
        // 245, clamped to 210.
        int usefulWidth = getWidth() - radius * 2 - textWidth;
        int x = startX - textWidth / 2 - radius;
        if (x < 0) {
            x = 0;
        } else {
            x = x > usefulWidth ? usefulWidth : x;
        }
        tooltipPath.reset();
        // Triangle 20 px wide and 10 px tall, tip at the sample.
        tooltipPath.moveTo(startX, startY);
        tooltipPath.lineTo(startX - 10, startY - 10);
        tooltipPath.lineTo(startX + 10, startY - 10);
        tooltipPath.lineTo(startX, startY);
        // textBounds is reused here as the box's bounds, sitting directly above the triangle.
        textBounds.set(x, startY - 10 - radius * 2, textWidth + x + radius * 2, startY - 10);
        rect.set(textBounds);
        tooltipPath.addRoundRect(rect, radius, radius, Path.Direction.CCW);
        tooltipPath.close();
        canvas.drawPath(tooltipPath, infoTextPaint);
        infoTextPaint.setColor(labelColor);
        // Subtracting half of ascent plus descent centers the text vertically in the box.
        canvas.drawText(infoStr, x + radius, highlightY - 10
                - radius - (infoTextPaint.descent() + infoTextPaint.ascent()) / 2, infoTextPaint);
    }

    private void drawLabels(Canvas canvas) {
        //draw labels,
        float height = (detailTextPaint.descent() + detailTextPaint.ascent()) / 2;
        float barLine = getPaddingTop() + viewHeight - labelHeight - 10;
        // Drawn before the color reset, so it still uses dangerousColor, which drawGrid's last
        // loop pass left on detailTextPaint; the others use labelColor at half alpha. Heights in
        // steps above the baseline: dangerous 10.5, rest 2.5, warm-up 5.5, fat burn 6.5, aerobic
        // 8, anaerobic 9.5.
        canvas.drawText(dangerousLabel, getPaddingLeft(), barLine - rateHeight * 21 / 2 - height, detailTextPaint);
        detailTextPaint.setColor(labelColor);
        detailTextPaint.setAlpha(0x80);
        canvas.drawText(restLabel, getPaddingLeft(), barLine - rateHeight * 5 / 2 - height, detailTextPaint);
        canvas.drawText(warmUpLabel, getPaddingLeft(), barLine - rateHeight * 11 / 2 - height, detailTextPaint);
        EmptyDataPainter.draw(canvas, empty, getPaddingLeft() + getWidth() / 2, barLine - rateHeight * 13 / 2, true);
        canvas.drawText(fatBurnLabel, getPaddingLeft(), barLine - rateHeight * 13 / 2 - height, detailTextPaint);
        canvas.drawText(aerobicLabel, getPaddingLeft(), barLine - rateHeight * 8 - height, detailTextPaint);
        canvas.drawText(anaerobicLabel, getPaddingLeft(), barLine - rateHeight * 19 / 2 - height, detailTextPaint);
    }

    private void drawGrid(Canvas canvas) {
        //draw time indicators
        String assistString = String.format(timeFormat, 10);
        gridPaint.setColor(labelColor);
        gridPaint.setAlpha(0x3c);
        detailTextPaint.getTextBounds(assistString, 0, assistString.length(), textBounds);
        int width = textBounds.width();
        // Chart baseline: labelHeight plus 10 above the content bottom; buildCurve and
        // buildRangePaths use the same formula so the points sit on this axis.
        int barLine = getPaddingTop() + viewHeight - labelHeight - 10;
        canvas.drawLine(getPaddingLeft(), barLine,
                getPaddingLeft() + contentWidth, barLine, detailTextPaint);
        // timeSegments + 1 ticks: the first label is left-aligned, the last right-aligned, the
        // rest centered. Example: 3 segments, timeStep 10, contentWidth 300 gives ticks at 0, 100,
        // 200, 300 labelled 0, 10, 20, 30.
        for (int i = 0; i <= timeSegments; i++) {
            String time = String.format(timeFormat, timeStep * i);
            canvas.drawCircle(getPaddingLeft() + contentWidth * i / timeSegments, barLine, 5, detailTextPaint);
            if (i == 0) {
                // Centers the text vertically in the labelHeight band below the axis.
                canvas.drawText(time, getPaddingLeft(), getPaddingTop() + viewHeight - labelHeight / 2 - 5 - (detailTextPaint.descent() + detailTextPaint.ascent()) / 2, detailTextPaint);
            } else if (i == timeSegments) {
                canvas.drawText(time, getPaddingLeft() + contentWidth - width, getPaddingTop() + viewHeight - labelHeight / 2 - 5 - (detailTextPaint.descent() + detailTextPaint.ascent()) / 2, detailTextPaint);
            } else {
                canvas.drawText(time, getPaddingLeft() + contentWidth * i / timeSegments - width / 2, getPaddingTop() + viewHeight - labelHeight / 2 - 5 - (detailTextPaint.descent() + detailTextPaint.ascent()) / 2, detailTextPaint);
            }
        }

        //draw heart rate grid lines up to the dangerous heart rate
        String str = String.valueOf(dangerHeartRate);
        barLine = getPaddingTop() + viewHeight - labelHeight - 10;
        detailTextPaint.getTextBounds(str, 0, str.length(), textBounds);
        width = textBounds.width();
        int height = textBounds.height();
        // i is also the step count above the baseline, matching buildCurve's scale. Lines sit at
        // 50, 60, 70, 90 and 100 percent of the dangerous rate, and 80 is skipped. Example: 180
        // gives labels 90, 108, 126, 162, 180.
        for (int i = 5; i <= 10; i++) {
            if (i == 8) {
                continue;
            }
            String dangerStrText = String.valueOf(dangerHeartRate * i / 10);
            // i == 10 is the last pass, so only the dangerous line and number get dangerousColor,
            // and detailTextPaint keeps it for drawLabels.
            if (i == 10) {
                gridPaint.setColor(dangerousColor);
                gridPaint.setAlpha(0x99);
                detailTextPaint.setColor(dangerousColor);
            }
            // Every number starts at the x that right-aligns the full dangerous value; the line
            // stops 10 px before that x.
            canvas.drawText(dangerStrText, getPaddingLeft() + contentWidth - width, barLine - rateHeight * i + height / 2, detailTextPaint);
            gridLinePath.reset();
            gridLinePath.moveTo(getPaddingLeft(), barLine - rateHeight * i);
            gridLinePath.lineTo(getPaddingLeft() + contentWidth - 10 - width, barLine - rateHeight * i);
            canvas.drawPath(gridLinePath, gridPaint);
        }
        drawLabels(canvas);
    }

    /**
     * build improve and lose paths.
     */
    private void buildRangePaths() {
        // Sample count, used to cap the end index of each range.
        int scale = records.size();
        float bottomY = getPaddingTop() + viewHeight - labelHeight - 10;
        // Cleared first so ranges from earlier data disappear when the new lists are empty.
        improvePaths = null;
        losePaths = null;
        if (improveRanges != null && improveRanges.size() > 0) {
            improvePaths = new LinkedList<>();
            improveRects = new LinkedList<>();
            int size = improveRanges.size();
            // A trailing unpaired entry is dropped. Example: 5 entries give endIndex 4, so the
            // pairs are (0,1) and (2,3).
            int endIndex = size - size % 2;
            for (int i = 0; i < endIndex; i += 2) {
                Path path = new Path();
                int startIndex = improveRanges.get(i);
                int toIndex = improveRanges.get(i + 1);
                // Start and end values index into points, the list buildCurve fills; each must
                // fall within it.
                PointF lastPointf = points.get(startIndex);
                float firstX = lastPointf.x;
                // Rises from the baseline to the start sample, then follows the same midpoint
                // quadratic smoothing as the curve.
                path.moveTo(lastPointf.x, bottomY);
                path.lineTo(lastPointf.x, lastPointf.y);
                int max = Math.min(toIndex, scale);
                for (int j = startIndex + 1; j < max; j++) {
                    PointF pointF = points.get(j);
                    float toX = (lastPointf.x + pointF.x) / 2;
                    float toY = (lastPointf.y + pointF.y) / 2;
                    path.quadTo(lastPointf.x, lastPointf.y, toX, toY);
                    lastPointf = pointF;
                }
                // Ends at the capped end point, drops to the baseline and returns to the start x,
                // closing a filled area under the curve.
                lastPointf = points.get(max);
                path.lineTo(lastPointf.x, lastPointf.y);
                path.lineTo(lastPointf.x, bottomY);
                path.lineTo(firstX, bottomY);
                path.close();

                RectF rect = new RectF();
                // Strip 4 px tall on the baseline, spanning the range horizontally.
                rect.set(firstX, bottomY - 4, lastPointf.x, bottomY);
                improveRects.add(rect);
                improvePaths.add(path);
            }
        }

        // Mirrors the improve block exactly, filling losePaths and loseRects.
        if (loseRanges != null && loseRanges.size() > 0) {
            losePaths = new LinkedList<>();
            loseRects = new LinkedList<>();
            int size = loseRanges.size();
            int endIndex = size - size % 2;
            for (int i = 0; i < endIndex; i += 2) {
                Path path = new Path();
                int startIndex = loseRanges.get(i);
                int toIndex = loseRanges.get(i + 1);
                PointF lastPointf = points.get(startIndex);
                float firstX = lastPointf.x;
                path.moveTo(lastPointf.x, bottomY);
                path.lineTo(lastPointf.x, lastPointf.y);
                int max = Math.min(toIndex, scale);
                for (int j = startIndex + 1; j < max; j++) {
                    PointF pointF = points.get(j);
                    float toX = (lastPointf.x + pointF.x) / 2;
                    float toY = (lastPointf.y + pointF.y) / 2;
                    path.quadTo(lastPointf.x, lastPointf.y, toX, toY);
                    lastPointf = pointF;
                }
                lastPointf = points.get(max);
                path.lineTo(lastPointf.x, lastPointf.y);
                path.lineTo(lastPointf.x, bottomY);
                path.lineTo(firstX, bottomY);
                path.close();

                RectF rect = new RectF();
                rect.set(firstX, bottomY - 4, lastPointf.x, bottomY);
                loseRects.add(rect);
                losePaths.add(path);
            }
        }
    }

    /**
     * Build curve path according to the samples.
     */
    private void buildCurve() {
        // Cleared because points are rebuilt on every size or data change.
        points.clear();
        int startX = getPaddingLeft();

        int size = records.size();
        // Full axis span: minutes per segment times segments times 60000. Example: timeStep 10
        // over 3 segments gives 1,800,000; a sample whose getSeconds equals this lands at the
        // right edge.
        final long totalSeconds = timeStep * timeSegments * 60000L;
        int startY = getPaddingTop() + viewHeight - labelHeight - 10;
        //fill point list
        for (int i = 0; i < size; i++) {
            LevelSample sample = records.get(i);
            //x=startX+fraction*contentWidth, y=startY-fraction*10*rateHeight
            PointF pointF = new PointF(startX + (float) sample.getSeconds() * contentWidth / totalSeconds, startY - sample.value * rateHeight * 10 / dangerHeartRate);
            if (i == highlightIndex) {
                highlightX = pointF.x;
                highlightY = pointF.y;
            }
            points.add(pointF);
        }
        curvePath.reset();
        // With a single sample the curve path stays empty, though its point is still stored.
        if (size > 1) {
            PointF lastPointf = null;
            for (int i = 0; i < size; i++) {
                PointF pointF = points.get(i);
                if (0 == i) {
                    curvePath.moveTo(pointF.x, pointF.y);
                } else {
                    // Each sample acts as a quadratic control point, with midpoints as endpoints.
                    // The first segment is a straight line to the first midpoint. At
                    // highlightIndex a straight line goes to the real point, so the curve passes
                    // exactly where the tool-tip points.
                    float toX = (lastPointf.x + pointF.x) / 2;
                    float toY = (lastPointf.y + pointF.y) / 2;
                    if (1 == i) {
                        curvePath.lineTo(toX, toY);
                    } else if (i == highlightIndex) {
                        curvePath.lineTo(pointF.x, pointF.y);
                    } else {
                        curvePath.quadTo(lastPointf.x, lastPointf.y, toX, toY);
                    }
                }
                lastPointf = pointF;
            }
            // Midpoints stop short of the last sample, so a final line reaches it.
            curvePath.lineTo(lastPointf.x, lastPointf.y);
        }
    }
}
