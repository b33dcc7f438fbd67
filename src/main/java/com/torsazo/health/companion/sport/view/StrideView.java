/*
 * Draws stride values over time as a smooth curve with a gradient fill beneath it, over a time
 * axis with three divisions and four dashed value levels. setData stores the samples, decimal mode
 * and time step, and measures a label that sets the label row size. The path is built in
 * onSizeChanged, or directly in setData when the view is already sized. buildPath also rescales
 * `maxValue` and `scaleMax` from the data, and drawAxes reads them for the value labels. The fill
 * gradient is created once in onSizeChanged from colours read from XML attributes.
 */
package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.BaseSample;
import speech.sdk.EmptyDataPainter;
import speech.sdk.FontHelper;
import com.torsazo.companion.R;
import speech.sdk.SportShareUtils;

/**
 * A {@link View} that charts stride values over time.
 */
public class StrideView extends View {
  /**
   * Also serves as the radius of the tick circles on the x axis.
   */
  private static final int AXLE_TEXT_PADDING = 5;

  private int divisions = 3;

  private boolean empty = true;
  private List<? extends BaseSample> items;

  private int chartWidth;
  private int chartHeight;
  private int textHeight;
  private int textWidth;

  private int valueStep;
  private boolean decimal;
  private String timeFormat;
  private int textColor;
  /**
   * These defaults apply before any data. buildPath replaces them: `scaleMax` becomes a multiple
   * of 40 and `maxValue` becomes `scaleMax / 100`.
   */
  private float maxValue = 0.8f;
  private int scaleMax = 200;

  private Path linePath = new Path();
  private Path fillPath = new Path();

  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Path gridPath = new Path();
  private int textSize;
  private int infoStrokeWidth;

  private static final int PADDING = 10;

  /**
   * As a colour int, -1 is 0xFFFFFFFF, opaque white, which these fields keep when no attributes
   * are given.
   */
  private int labelColor = -1;
  private int startColor = -1;
  private int endColor = -1;

  private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int dataStrokeWidth;

  private Rect textBounds = new Rect();
  private List<PointF> pixelPoints = new ArrayList<>();
  private LinearGradient gradient;

  public StrideView(Context context) {
    super(context);
    initPaints(null, 0);
  }

  public StrideView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints(attrs, 0);
  }

  public StrideView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaints(attrs, defStyle);
  }

  private void initPaints(AttributeSet attrs, int defStyle) {
    loadResources();
    textPaint.setAntiAlias(true);
    textPaint.setStrokeWidth(infoStrokeWidth);
    FontHelper.applyTypeface(getContext(), textPaint);
    textPaint.setTextSize(textSize);
    textPaint.setStyle(Paint.Style.FILL);
    // Attributes exist only when the view is inflated from XML; the single-argument constructor
    // keeps the -1 colours.
    if (null != attrs) {
      TypedArray array = getContext().obtainStyledAttributes(attrs,
          R.styleable.StrideView, defStyle, 0);
      labelColor = array.getColor(R.styleable.StrideView_text_Color, -1);
      startColor = array.getColor(R.styleable.StrideView_startColor, -1);
      endColor = array.getColor(R.styleable.StrideView_endColor, -1);
      array.recycle();
    }
    textPaint.setColor(labelColor);

    gridPaint.setStrokeWidth(infoStrokeWidth);
    FontHelper.applyTypeface(getContext(), gridPaint);
    gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    gridPaint.setColor(getResources().getColor(android.R.color.white));
    // Alpha is applied after setColor, so the white grid is drawn at 50 out of 255.
    gridPaint.setAlpha(50);
    PathEffect effect = new DashPathEffect(new float[]{4, 4}, 0);
    gridPaint.setPathEffect(effect);

    fillPaint.setStyle(Paint.Style.FILL);
  }

  private void loadResources() {
    Resources resources = getResources();
    timeFormat = resources.getString(R.string.health_sport_detail_time_format);
    textColor = resources.getColor(R.color.health_sport_text_stride);
    textSize = resources.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_small);
    infoStrokeWidth =
        resources.getDimensionPixelSize(R.dimen.health_sport_detail_info_stroke_width);
    dataStrokeWidth =
        resources.getDimensionPixelSize(R.dimen.health_sport_detail_data_stroke_width);
  }

  /**
   * Stores the samples and display options, then either builds the path now or leaves it to
   * onSizeChanged.
   */
  public void setData(List<? extends BaseSample> dataPoints,
      boolean isDecimalDisplay, int timeStep) {
    items = dataPoints;
    empty = SportShareUtils.isEmpty(dataPoints);
    decimal = isDecimalDisplay;
    valueStep = timeStep;
    // A "20" sample label sets text height and width. These must be measured before the chart
    // height below, since it subtracts textHeight, as onMeasure does.
    String text = String.format(timeFormat, 20);
    textPaint.getTextBounds(text, 0, text.length(), textBounds);
    textHeight = textBounds.height();
    textWidth = textBounds.width();

    // A view not yet laid out builds the path in onSizeChanged. One that has its size keeps its
    // layout height, takes the label row off it as onMeasure does, and rebuilds the path here.
    if (getHeight() > 0) {
      chartHeight = getHeight() - getPaddingTop() - getPaddingBottom()
          - textHeight - infoStrokeWidth;
      if (!empty) {
        buildPath();
      }
    }
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    chartWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
    // The label row height and stroke width are subtracted, so the baseline leaves room for the
    // time labels drawn below it.
    chartHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()
            - textHeight - infoStrokeWidth;
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawAxes(canvas);
    if (empty) {
      return;
    }
    // The fill is drawn before the line, so the line stays on top of the gradient.
    fillPaint.setShader(gradient);
    canvas.drawPath(fillPath, fillPaint);
    linePaint.setColor(textColor);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(dataStrokeWidth);
    canvas.drawPath(linePath, linePaint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The gradient is made only the first time onSizeChanged sees a non-zero chart height; later
    // size changes keep it. It runs from startColor at the top to endColor at the baseline.
    if (chartHeight != 0 && gradient == null) {
      gradient = new LinearGradient(getPaddingLeft(), getPaddingTop(),
          getPaddingLeft(), getPaddingTop() + chartHeight,
          startColor, endColor, Shader.TileMode.CLAMP);
    }
    if (empty) {
      return;
    }
    buildPath();
  }

  private void drawAxes(Canvas canvas) {
    // X axis
    int baseLine = getPaddingTop() + chartHeight;
    canvas.drawLine(getPaddingLeft(), baseLine, getPaddingLeft() + chartWidth, baseLine, textPaint);

    for (int i = 0; i <= divisions; i++) {
      String text = String.format(timeFormat, valueStep * i);
      int textPositionX = getPaddingLeft() + chartWidth * i / divisions;
      canvas.drawCircle(textPositionX, baseLine, AXLE_TEXT_PADDING, textPaint);
      gridPath.reset();
      gridPath.moveTo(textPositionX, baseLine);
      gridPath.lineTo(textPositionX, getPaddingTop());
      // Vertical dashed lines are drawn only at interior ticks; the first and last are skipped.
      if (!(i == 0 || i == divisions)) {
        canvas.drawPath(gridPath, gridPaint);
      }
      if (i == 0) {
        canvas.drawText(text, getPaddingLeft(),
            baseLine + textHeight / 2 + AXLE_TEXT_PADDING + infoStrokeWidth
                - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
      } else if (i == divisions) {
        canvas.drawText(text, getPaddingLeft() + chartWidth - textWidth,
            baseLine + textHeight / 2 + AXLE_TEXT_PADDING + infoStrokeWidth
                - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
      } else {
        canvas.drawText(text, getPaddingLeft() + chartWidth * i / divisions - textWidth / 2,
            baseLine + textHeight / 2 + AXLE_TEXT_PADDING + infoStrokeWidth
                - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
      }
    }

    // Y axis
    for (int i = 1; i <= 4; i++) {
      String text;
      // In decimal mode the labels are quarters of maxValue with one decimal; for example, 1.2
      // gives 0.3, 0.6, 0.9, 1.2. Otherwise the label step is `scaleMax`, first divided by 100
      // with integer division when data exists; with no data and the default 200, the labels are
      // 50, 100, 150, 200.
      if (decimal) {
        text = String.format("%.1f", (maxValue / 4) * i);
      } else {
        int step = scaleMax;
        if (!empty) {
          step /= 100;
        }
        text = String.valueOf((step / 4) * i);
      }
      textPaint.getTextBounds(text, 0, text.length(), textBounds);
      int textPositionX = getPaddingLeft() + PADDING / 2;
      // Levels sit at quarter heights, with `i == 4` at the top of the chart.
      int textPositionY = getPaddingTop() + chartHeight * (4 - i) / 4;
      canvas.drawText(text, textPositionX, textPositionY + textHeight / 2, textPaint);

      gridPath.reset();
      // Each dashed level starts `PADDING` to the right of its own label's measured width.
      gridPath.moveTo(getPaddingLeft() + PADDING + textBounds.width(),
          getPaddingTop() + chartHeight * (4 - i) / 4);
      gridPath.lineTo(getPaddingLeft() + chartWidth, getPaddingTop() + chartHeight * (4 - i) / 4);
      canvas.drawPath(gridPath, gridPaint);
    }
    // The empty placeholder is drawn at mid-width, three-eighths of the chart height below the
    // top.
    EmptyDataPainter.draw(canvas, empty,
        getPaddingLeft() + getWidth() / 2, getPaddingTop() + chartHeight * 3 / 8, true);
  }

  /**
   * Rescales the value range from the samples, maps them to pixels, and builds both the line and
   * the fill outline.
   */
  private void buildPath() {
    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    pixelPoints.clear();
    int size = items.size();
    maxValue = 0;
    for (BaseSample sample : items) {
      float rawValue = sample.getRawValue();
      if (rawValue > maxValue) {
        maxValue = rawValue;
      }
    }

    // Rounds the peak to the next multiple of 0.4 above it. A peak of 0.83 gives i = 8, scaleMax =
    // 12 * 10 = 120, maxValue = 1.2. A peak of 0.75 gives i = 7, scaleMax = 80, maxValue = 0.8.
    int i = (int) (maxValue * 100) / 10;
    scaleMax = i + 4 - (i % 4);
    scaleMax *= 10;
    maxValue = scaleMax / (float) 100;
    long totalElapsedInMs = divisions * valueStep * 60000L;
    for (int j = 0; j < size; j++) {
      BaseSample sample = items.get(j);
      // x spans `divisions * valueStep` minutes across chartWidth. y puts 0 on the baseline and
      // maxValue at the top padding.
      PointF point = new PointF(
          paddingLeft + sample.getTimestampMs() * chartWidth / totalElapsedInMs,
          paddingTop + (1 - sample.getRawValue() / maxValue) * chartHeight
      );
      pixelPoints.add(point);
    }

    linePath.reset();
    int length = pixelPoints.size();
    // Uses the same midpoint smoothing as the speed chart, but without a sharp corner at any
    // selected sample.
    if (length > 1) {
      PointF lastPoint = null;
      for (int j = 0; j < length; j++) {
        PointF currentPoint = pixelPoints.get(j);
        if (j == 0) {
          linePath.moveTo(currentPoint.x, currentPoint.y);
        } else {
          float centerX = (lastPoint.x + currentPoint.x) / 2;
          float centerY = (lastPoint.y + currentPoint.y) / 2;
          if (j == 1) {
            linePath.lineTo(centerX, centerY);
          } else {
            linePath.quadTo(lastPoint.x, lastPoint.y, centerX, centerY);
          }
        }
        lastPoint = currentPoint;
      }
      linePath.lineTo(lastPoint.x, lastPoint.y);
    }

    // The fill follows the line and then drops to the baseline at the last and first sample x,
    // closing the area under the curve. It needs at least one point, which holds because callers
    // skip empty data.
    PointF first = pixelPoints.get(0);
    PointF last = pixelPoints.get(length - 1);
    fillPath.reset();
    fillPath.addPath(linePath);
    fillPath.lineTo(last.x, paddingTop + chartHeight);
    fillPath.lineTo(first.x, paddingTop + chartHeight);
    fillPath.close();
  }
}
