/*
 * Draws a column chart of health readings for a day, week or month. A caller loads data through
 * setRecords or one of the load methods; these store one value per column keyed by the record's
 * time, choose the column count and x-axis labels from the view mode, work out the axis maximum
 * and call invalidate. onDraw then runs drawChart, which paints the baseline, the dashed grid, the
 * x labels, a bar or placeholder dot per column, the empty-data image, the y labels and, when a
 * target is set, a dashed target line with icon. The chart type is read only in the constructor
 * and fixes colors, the target icon and the starting y-label set.
 */
package com.torsazo.health.companion.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.torsazo.health.companion.provider.Recorder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import speech.sdk.EmptyDataPainter;
import speech.sdk.FontHelper;
import com.torsazo.companion.R;

/**
 * Health chart view.
 */
public class HealthTimeProgressView extends View {
    /**
     * Stroke for the baseline and the x-axis tick points; drawChart resets its color to textColor
     * on each draw.
     */
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Single paint shared by every piece of text, so drawChart sets size, color and alignment
     * again before each group of text it draws.
     */
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fill used for the placeholder dot shown in a column that has no positive value.
     */
    private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 1 is day (time-slot columns), 2 is week (seven columns, fixed dot size) and 3 is month (one
     * column per day); set by setRecords.
     */
    private int viewMode = 1;

    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Dashed stroke used both for the grid (normalTextColor) and for the target line (white).
     */
    private Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Array for record value.
     */
    private SparseIntArray values;

    /**
     * Keys are column indices; points at timeLabels, weekLabels or monthLabels depending on the
     * view mode.
     */
    private SparseArray<String> xAxisLabels;

    private SparseArray<String> monthLabels;

    /**
     * Short weekday names for the seven week columns, Monday first.
     */
    private SparseArray<String> weekLabels;

    private SparseArray<String> timeLabels;

    /**
     * Progress bar type.
     */
    int progressType = 0;

    private float lineSpacing;

    private float textTopSpace;

    /**
     * Small text size.
     */
    float smallTextSize;

    /**
     * Big text size.
     */
    float bigTextSize;

    private float bigLineWidth;

    private float smallLineWidth;

    /**
     * Bar and dot thickness used in week mode instead of a fraction of the column width.
     */
    float progressBigSize;

    private int progressStartColor;

    private int progressEndColor;

    private int progressBgColor;

    /**
     * Icon drawn in the left margin beside the target line; null for chart type 3.
     */
    private Bitmap targetLabelBitmap;

    /**
     * Number of columns across the plot width; set only by setRecords.
     */
    private int columnCount;

    /**
     * Largest record value; minValue holds the smallest positive value, where 0 means none has
     * been seen.
     */
    private int maxValue;

    private int minValue;

    /**
     * Value that maps to the full column height in the linear bar scale and the target line.
     */
    private int axisMax;

    private int targetValue;

    /**
     * Holds the highest record value while updateAxisMax runs, and afterwards the 120 or 200 that
     * setRecords assigns.
     */
    private float peakValue;

    private String emptyMessage;

    private GregorianCalendar calendar;

    private float targetIconPadding;

    private int normalTextColor;

    private int textColor;

    /**
     * Y axis labels.
     */
    private SparseArray<String> yAxisLabels;

    /**
     * Fixed label set for chart type 0; only its size matters to drawChart for this type.
     */
    private SparseArray<String> levelLabels = new SparseArray<>();

    {
        levelLabels.put(0, "30");
        levelLabels.put(1, "35");
        levelLabels.put(2, "40");
        levelLabels.put(3, "45");
        levelLabels.put(4, "50");
    }

    /**
     * Label set for chart type 1; drawChart draws values computed from axisMax in its place and
     * uses only its size.
     */
    private SparseArray<String> stepAxisLabels;

    {
        stepAxisLabels = new SparseArray<>();
        stepAxisLabels.put(0, "1000");
        stepAxisLabels.put(1, "2000");
        stepAxisLabels.put(2, "3000");
        stepAxisLabels.put(3, "4000");
        stepAxisLabels.put(4, "5000");
    }

    /**
     * Label set for chart type 2 and for loadCountData.
     */
    private SparseArray<String> countAxisLabels;

    {
        countAxisLabels = new SparseArray<>();
        countAxisLabels.put(0, "3");
        countAxisLabels.put(1, "6");
        countAxisLabels.put(2, "9");
        countAxisLabels.put(3, "12");
    }

    /**
     * Label set for chart type 3; its strings are drawn as they are, and its size sets the step of
     * the piecewise bar scale.
     */
    private SparseArray<String> heartRateAxisLabels;

    {
        heartRateAxisLabels = new SparseArray<>();
        heartRateAxisLabels.put(0, "60");
        heartRateAxisLabels.put(1, "80");
        heartRateAxisLabels.put(2, "100");
        heartRateAxisLabels.put(3, "120");
    }

    public HealthTimeProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        {
            weekLabels = new SparseArray<>();
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("E", Locale.getDefault());
            // DAY_OF_WEEK values 2 to 8 give Monday through Sunday; 8 relies on the calendar's
            // default lenient mode to wrap to Sunday.
            for (int i = 0; i < 7; i++) {
                calendar.set(Calendar.DAY_OF_WEEK, i + 1 + 1);
                weekLabels.put(i, dateFormat.format(calendar.getTime()));
            }
        }

        // Prepared here because drawChart calls EmptyDataPainter.draw on every frame.
        EmptyDataPainter.init(context.getApplicationContext());

        lineSpacing = context.getResources().getDimensionPixelSize(R.dimen.health_time_line_space);
        textTopSpace = context.getResources().getDimensionPixelSize(R.dimen.health_time_text_top_space);
        smallTextSize = context.getResources().getDimensionPixelSize(R.dimen.health_time_text_small);
        bigTextSize = context.getResources().getDimensionPixelSize(R.dimen.health_time_text_big);
        bigLineWidth = context.getResources().getDimensionPixelSize(R.dimen.health_time_line_big);
        smallLineWidth = context.getResources().getDimensionPixelSize(R.dimen.health_time_line_small);

        progressBigSize = context.getResources().getDimensionPixelSize(R.dimen.health_time_progress_big_size);
        // Without attributes progressType stays 0; with attributes but no progress_name it becomes
        // 3.
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.ProgressView, 0, 0);
            try {
                progressType = a.getInt(R.styleable.ProgressView_progress_name, 3);
            } finally {
                a.recycle();
            }
        }

        // Each type picks its gradient colors, background color, target icon and starting y-label
        // set; type 3 has no target icon and reuses the step background color.
        if (progressType == 0) {
            progressStartColor = context.getResources().getColor(R.color.health_time_progress_start);
            progressEndColor = context.getResources().getColor(R.color.health_time_progress_end);
            progressBgColor = context.getResources().getColor(R.color.health_time_progress_bg);

            targetLabelBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.health_time_target_label);

            yAxisLabels = levelLabels;
        } else if (1 == progressType) {
            progressStartColor = context.getResources().getColor(R.color.health_step_progress_start);
            progressEndColor = context.getResources().getColor(R.color.health_step_progress_end);
            progressBgColor = context.getResources().getColor(R.color.health_step_progress_bg);

            targetLabelBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.health_step_target_label);

            yAxisLabels = stepAxisLabels;
        } else if (2 == progressType) {
            progressStartColor = context.getResources().getColor(R.color.health_count_progress_start);
            progressEndColor = context.getResources().getColor(R.color.health_count_progress_end);
            progressBgColor = context.getResources().getColor(R.color.health_count_progress_bg);

            targetLabelBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.health_dd_target_label);

            yAxisLabels = countAxisLabels;
        } else if (3 == progressType) {
            progressStartColor = context.getResources().getColor(R.color.health_heart_rate_start);
            progressEndColor = context.getResources().getColor(R.color.health_heart_rate_end);
            progressBgColor = context.getResources().getColor(R.color.health_step_progress_bg);

            targetLabelBitmap = null;

            yAxisLabels = heartRateAxisLabels;
        }

        {
            timeLabels = new SparseArray<>();
            timeLabels.put(0, "00:00");
            // Keys are column indices: type 3 has 24 hourly columns, so 06:00 sits at column 6,
            // while other types have 48 half-hour columns, putting it at 12; the last label marks
            // the final column, 23 or 47.
            timeLabels.put(3 == progressType ? 6 : 12, "06:00");
            timeLabels.put(3 == progressType ? 12 : 24, "12:00");
            timeLabels.put(3 == progressType ? 18 : 36, "18:00");
            timeLabels.put(3 == progressType ? 23 : 47, "24:00");
        }

        targetIconPadding =
            context.getResources().getDimensionPixelSize(R.dimen.health_detail_progress_target_icon_left_padding);

        textColor = context.getResources().getColor(R.color.health_progress_text);
        normalTextColor = context.getResources().getColor(R.color.health_count_progress_text_normal);

        // Used as both dash and gap length, so dashes and gaps are equal.
        float dashInterval = context.getResources().getDimensionPixelSize(R.dimen.health_list_dash_width);

        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(smallLineWidth);
        dashPaint.setAntiAlias(true);
        dashPaint.setPathEffect(new DashPathEffect(new float[] { dashInterval, dashInterval }, 0));
        dashPaint.setColor(normalTextColor);

        dotPaint.setColor(progressBgColor);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);

        barPaint.setStyle(Paint.Style.STROKE);
        // This width is a placeholder; drawChart sets the stroke width to the bar thickness before
        // drawing.
        barPaint.setStrokeWidth(8);
        // Round caps give each bar rounded ends that reach half the stroke width past the line's
        // endpoints.
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setAntiAlias(true);

        linePaint.setColor(textColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(bigLineWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setAntiAlias(true);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.STROKE);
        // Overwritten in drawChart by bigTextSize or smallTextSize.
        textPaint.setTextSize(24);
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        FontHelper.applyFont(getContext(), textPaint);

        {
            // Drawn only for chart type 3 when there is no data.
            emptyMessage = getContext().getString(R.string.health_center_heart_setting_msg);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawChart(canvas);
    }

    private void drawChart(Canvas canvas) {
        // Column width is the plot width between the two side margins split evenly; for example a
        // 1000 px canvas with 20 px margins and 48 columns gives 20 px per column.
        float colWidth = (canvas.getWidth() - lineSpacing * 2) / columnCount;

        Rect textBound = new Rect();

        textPaint.setColor(textColor);
        textPaint.setTextSize(bigTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Measures only the first two characters to get a typical text height for reserving the
        // bottom label band.
        textPaint.getTextBounds("0:0", 0, 2, textBound);

        linePaint.setColor(textColor);
        // The baseline leaves room below it for one line of text plus a textTopSpace gap above and
        // below that text.
        float startY = canvas.getHeight() - textBound.height() - textTopSpace * 2;
        canvas.drawLine(lineSpacing, startY, canvas.getWidth() - lineSpacing, startY, linePaint);

        float lb = 0;

        {
            // Reset on each draw because the target block at the end leaves this paint white.
            dashPaint.setColor(normalTextColor);
            if (null != yAxisLabels) {
                // Splits the height above the baseline into one band per label; i starts at 1, so
                // no dashed line sits on the baseline and the last one is at the top, e.g. startY
                // 400 with five labels gives lines at 320, 240, 160, 80 and 0.
                lb = (startY) / yAxisLabels.size();
                for (int i = 1; i <= yAxisLabels.size(); i++) {
                    Path path = new Path();
                    path.moveTo(lineSpacing, startY - i * lb);
                    path.lineTo((canvas.getWidth() - lineSpacing), startY - i * lb);
                    canvas.drawPath(path, dashPaint);
                }
            }
        }

        float startXTimeLabel = lineSpacing;
        // Places the text baseline so the label sits roughly centred in its band; ascent is
        // negative, so subtracting half of it moves the text down.
        float startYTimeLabel = canvas.getHeight() - textTopSpace - textBound.height() / 2
            - (textPaint.ascent()) / 2;

        if (null != xAxisLabels) {
            int xAxisSize = xAxisLabels.size();
            for (int i = 0; i < xAxisSize; i++) {
                // Labels go at the centre of the column given by their key, so sparse keys such as
                // 0, 12 and 24 label only those columns.
                float x = startXTimeLabel + xAxisLabels.keyAt(i) * colWidth + colWidth / 2;
                canvas.drawText(xAxisLabels.valueAt(i), x, startYTimeLabel, textPaint);

                canvas.drawPoint(x, startY, linePaint);
            }
        }

        // Week mode uses a fixed thickness; other modes use three fifths of the column width, e.g.
        // 12 px for a 20 px column.
        float dotHeight = 2 == viewMode ? progressBigSize : colWidth * 3 / 5;

        float startXColor = lineSpacing;
        // The bar's lower end sits half a baseline width plus half a bar thickness above the
        // baseline, so the round cap rests on the axis.
        float startYColor = startY - bigLineWidth / 2 - dotHeight / 2;
        barPaint.setStrokeWidth(dotHeight);
        dotPaint.setStrokeWidth(dotHeight);

        // Longest bar that still leaves room for the round cap at the top.
        float columnHeight = startYColor - dotHeight / 2;

        for (int i = 0; i < columnCount; i++) {
            float x = startXColor + i * colWidth + colWidth / 2;

            // A missing key reads as 0, so both missing and zero columns get a placeholder dot.
            if (values != null && values.get(i) > 0) {
                // The gradient runs from the bar's foot up to near the top of the view, so taller
                // bars reach further toward the end color.
                LinearGradient shader = new LinearGradient(x, startYColor, x, dotHeight / 2,
                    progressStartColor, progressEndColor, Shader.TileMode.MIRROR);

                barPaint.setShader(shader);

                // Linear scale: for example 7500 against an axisMax of 15000 with a 300 px column
                // height gives a 150 px bar.
                float y = values.get(i) / (float) axisMax * (columnHeight);

                // With the four heart rate labels each step is a quarter of the column height;
                // once setRecords has added the 200 label there are five steps, so 60 maps to 1
                // step, 80 to 2, 120 to 4, 160 to 4.5 and 200 to 5.
                if (progressType == 3) {
                    // Heart rate bars use a piecewise scale per axis step.
                    float axisStep = columnHeight / yAxisLabels.size();

                    if (values.get(i) <= 60) {
                        y = values.get(i) * axisStep / 60;
                    } else if (values.get(i) <= 120) {
                        y = axisStep + (values.get(i) - 60) * axisStep / (80 - 60);
                    } else if (values.get(i) > 120) {
                        // Values at or above 200 are written back into values as 200, changing the
                        // stored data so the bar tops out at 200.
                        if (values.get(i) >= 200) {
                            values.put(i, 200);
                        }
                        y = (yAxisLabels.size() - 1) * axisStep + (values.get(i) - 120) * axisStep / 80;
                    }
                }

                canvas.drawLine(x, startYColor, x, startYColor - y, barPaint);
                if (progressType == 3) {
                    // Only bars equal to the largest or smallest positive value get a number,
                    // drawn one bar thickness above the bar's top with the current big centred
                    // text settings.
                    if (values.get(i) == maxValue || values.get(i) == minValue) {
                        canvas.drawText("" + values.get(i), x, startYColor - y - dotHeight, textPaint);
                    }
                }
            } else {
                // Drawn in the background color, centred where a bar would start.
                canvas.drawCircle(x, startYColor, dotHeight / 2, dotPaint);
            }
        }

        {
            // draw empty data image.
            boolean dataEmpty = values == null || values.size() == 0;
            // Receives the emptiness flag and the view centre on every draw.
            EmptyDataPainter.draw(canvas, dataEmpty,
                getPaddingLeft() + getWidth() / 2,
                getPaddingTop() + getHeight() / 2,
                false);

            // For heart rate the message is drawn 60 px below the centre using the current text
            // settings.
            if (progressType == 3 && dataEmpty) {
                if (emptyMessage != null) {
                    canvas.drawText(
                        emptyMessage,
                        (getWidth() + getPaddingLeft()) / 2,
                        getHeight() / 2 + 60,
                        textPaint);
                }
            }
        }

        {
            // Y labels use small, muted, left-aligned text.
            textPaint.setTextSize(smallTextSize);
            textPaint.setColor(normalTextColor);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.getTextBounds("0:0", 0, 2, textBound);

            if (null != yAxisLabels) {
                int yAxisSize = yAxisLabels.size();
                for (int i = 1; i <= yAxisSize; i++) {
                    float startXTextLabel = lineSpacing;
                    // Each label sits textTopSpace below its grid line.
                    float startYTextLabel = startY - i * lb + textTopSpace;

                    String text;
                    // Heart rate draws its fixed strings at the right side; other types draw
                    // axisMax split evenly by label count with integer division, e.g. axisMax
                    // 15000 and five labels give 3000, 6000, 9000, 12000 and 15000.
                    if (progressType == 3) {
                        text = yAxisLabels.get(i - 1);
                    } else {
                        text = String.valueOf(axisMax / yAxisSize * i);
                    }

                    textPaint.getTextBounds(text, 0, text.length(), textBound);

                    startYTextLabel = startYTextLabel + textBound.height() / 2 - (textPaint.ascent()) / 2;
                    canvas.drawText(text,
                        progressType == 3 ? getWidth() - lineSpacing * 2 : startXTextLabel,
                        startYTextLabel, textPaint);
                }
            }
        }

        {
            // loadHeartRateData passes a target of 0 and applyDefaultTarget gives type 3 no
            // default, so on that path this block, which uses targetLabelBitmap, is skipped.
            if (targetValue > 0) {
                textPaint.setColor(Color.WHITE);
                // Scales against the full height above the baseline, like the grid: a target equal
                // to axisMax lands at the top, and half of it halfway up.
                float targetY = startY - startY * ((float) targetValue / axisMax);

                {
                    Path path = new Path();
                    path.moveTo(lineSpacing, targetY);
                    path.lineTo((canvas.getWidth() - lineSpacing), targetY);
                    dashPaint.setColor(Color.WHITE);
                    canvas.drawPath(path, dashPaint);
                }

                float iconTop = targetY + textTopSpace;

                {
                    // The icon is drawn in the left margin, its right edge targetIconPadding left
                    // of the plot edge.
                    canvas.drawBitmap(targetLabelBitmap,
                        new Rect(0, 0, targetLabelBitmap.getWidth(), targetLabelBitmap.getHeight()),
                        new RectF(lineSpacing - targetIconPadding - targetLabelBitmap.getWidth(),
                            iconTop,
                            lineSpacing - targetIconPadding,
                            iconTop + targetLabelBitmap.getHeight()),
                        null);
                }

                {
                    textPaint.getTextBounds(String.valueOf(targetValue), 0, String.valueOf(targetValue).length(),
                        textBound);

                    float startYTextLabel = iconTop + textBound.height() / 2 - (textPaint.ascent()) / 2;

                    // The target number is drawn in white, left-aligned at the plot edge, at the
                    // icon's height.
                    canvas.drawText(String.valueOf(targetValue), lineSpacing, startYTextLabel, textPaint);
                }
            }
        }
    }

    /**
     * Set records and update Y value labels.
     */
    public void loadDataWithYAxis(final List<Recorder.Item> records,
                                  long timestamp, int target, int viewMode) {
        // After setRecords, peakValue holds 120 or 200.
        setRecords(records, timestamp, target, viewMode);

        // Writes five labels into the current label set in place: key 4 gets peakValue and each
        // lower key one step (axisMax / 5, integer division) less.
        int step = axisMax / 5;
        for (int i = 0; i < 5; i++) {
            yAxisLabels.put(4 - i, String.valueOf((int) (peakValue - i * step)));
        }
    }

    /**
     * Runs the same steps as loadDataWithYAxis.
     */
    public void loadDataWithYAxisFixed(final List<Recorder.Item> records,
                                       long timestamp,
                                       int target,
                                       int viewMode) {
        setRecords(records, timestamp, target, viewMode);

        int step = axisMax / 5;
        for (int i = 0; i < 5; i++) {
            yAxisLabels.put(4 - i, String.valueOf((int) (peakValue - i * step)));
        }
    }

    /**
     * Rounds up the larger of the peak and the target: peak 13250 with target 15000 gives 15000,
     * and peak 62 with target 60 gives 65.
     */
    private void updateAxisMax() {
        int f = (int) Math.ceil(peakValue);

        if (f <= targetValue) {
            f = targetValue;
        }

        axisMax = roundUpToStep(f);
    }

    /**
     * Returns 5 times the smallest power of ten greater than value / 100: 62 gives 5, and 15000
     * gives 5000 because the loop stops once 15000 / 100 / 1000 reaches 0.
     */
    private int computeAxisStep(int value) {
        int base = 1;

        while (value / 100 / base > 0) {
            base *= 10;
        }

        return base * 5;
    }

    private int roundUpToStep(int value) {
        int axisStep = computeAxisStep(value);

        // Rounds up to a multiple of the step, e.g. 62 with step 5 gives 13 steps, which is 65.
        return (int) Math.ceil(Float.valueOf(value) / axisStep) * axisStep;
    }

    public void loadCountData(final List<Recorder.Item> records,
                              long timestamp, int target, int viewMode) {
        // The fixed 0 to 12 scale set after setRecords replaces the axis maximum it computed.
        setRecords(records, timestamp, target, viewMode);
        peakValue = 12;
        axisMax = 12;
        yAxisLabels = countAxisLabels;
        invalidate();
    }

    public void loadHeartRateData(final List<Recorder.Item> records,
                                  long timestamp, int viewMode) {
        // A target of 0 leaves the heart rate chart without a target line.
        setRecords(records, timestamp, 0, viewMode);
        yAxisLabels = heartRateAxisLabels;

        // A reading above 120 switches to the 200 scale; setRecords has already added the 200
        // label to the heart rate set, where it stays for later loads.
        if (maxValue > 120) {
            axisMax = 200;
        } else {
            axisMax = 120;
        }
        invalidate();
    }

    /**
     * Replaces a zero target with a default for types 0 to 2; type 3 keeps 0.
     */
    private void applyDefaultTarget() {
        if (targetValue == 0) {
            if (progressType == 0) {
                targetValue = 60;
            } else if (1 == progressType) {
                targetValue = 15000;
            } else if (2 == progressType) {
                targetValue = 12;
            }
        }
    }

    public void setRecords(final List<Recorder.Item> records,
                           long timestamp, int target, int viewMode) {
        targetValue = target;
        applyDefaultTarget();

        // Only a starting value; updateAxisMax overwrites it below.
        axisMax = targetValue;

        calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timestamp);

        this.viewMode = viewMode;
        // Rebuilt on each call; keys are record times used directly as column indices.
        values = new SparseIntArray();
        // Counter for the month label loop.
        int headDateValue = 0;

        // With no records, values stays empty while peakValue, maxValue and minValue keep what the
        // previous call left.
        if (records == null || records.size() == 0) {
            // no records, do nothing.
        } else {
            peakValue = records.get(0).value;
            maxValue = records.get(0).value;
            // Starts at 0 so that the first positive value becomes the minimum.
            minValue = 0;

            for (int i = 0; i < records.size(); i++) {
                // maxValue changes only together with peakValue, and both start at the first
                // record, so they stay equal.
                if (records.get(i).value > peakValue) {
                    peakValue = records.get(i).value;
                    maxValue = records.get(i).value;
                }

                // Values of zero or less are not stored, so those columns show dots; for a
                // repeated time the later record replaces the earlier one.
                if (records.get(i).value > 0) {
                    if (minValue == 0 || records.get(i).value < minValue) {
                        minValue = records.get(i).value;
                    }
                    values.put(records.get(i).time, records.get(i).value);
                }
            }
        }

        // Must run before peakValue is replaced below.
        updateAxisMax();

        // Adds a fifth label, 200, to the current label set and sets peakValue to the top label
        // value used by loadDataWithYAxis.
        if (maxValue > 120 && progressType == 3) {
            yAxisLabels.put(4, "200");
            peakValue = 200;
        } else {
            peakValue = 120;
        }

        int day = 1;
        if (viewMode == 1) {
            // Day mode has hourly columns for heart rate and half-hour columns otherwise.
            columnCount = progressType == 3 ? 24 : 48;
            xAxisLabels = timeLabels;
        } else if (viewMode == 3) {
            {
                monthLabels = new SparseArray<>();
                // One column per day of the timestamp's month; the first pass writes day 1 twice
                // because day advances only once headDateValue is above 0, and then day runs 5,
                // 10, 15, so a 28-day month is labelled 1, 5, 10, 15, 20 and 25.
                columnCount = calendar.getActualMaximum(Calendar.DATE);
                // Label day 1 and then every fifth day.
                while (day <= columnCount) {
                    monthLabels.put(day - 1, String.valueOf(day));
                    if (headDateValue > 0) {
                        day = headDateValue * 5;
                    }

                    headDateValue++;
                }
            }

            xAxisLabels = monthLabels;
        } else if (viewMode == 2) {
            // Other view modes leave columnCount and xAxisLabels from the previous call.
            columnCount = 7;
            xAxisLabels = weekLabels;
        }

        invalidate();
    }
}
