/*
 * Draws a speed-over-time chart: a gradient-coloured curve over a time axis, five dashed value
 * levels, and a bubble showing the current speed above one selected sample. setData stores the
 * samples, picks the axis top `maxValue`, and resizes the view through its layout params. It also
 * builds the vertical gradient and the bubble colour. onSizeChanged turns the samples into pixel
 * points and a smoothed path once the view has a size and the data is not empty. onDraw always
 * draws the axes, but draws the curve and bubble only when data exists, so setData has to run
 * before the view is sized for the path to be built.
 */
package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.fitness.core.data.pojo.SportDataType;
import com.torsazo.wear.util.UnitsUtility;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.ColorInterpolator;
import speech.sdk.EmptyDataPainter;
import speech.sdk.FontHelper;
import com.torsazo.companion.R;
import speech.sdk.SportFormatter;
import speech.sdk.SportShareUtils;
import speech.sdk.TimedRawSample;

public class SpeedView extends View {
  private static final int PADDING = 10;
  private static final int CIRCLE_RADIUS = 5;
  /**
   * Used three ways: as the step the axis top is rounded up to, as the number of value labels on
   * the y axis, and as a spacing term in the gradient offset.
   */
  private static final int AXIS_STEP = 5;
  private static final int AXLE_TEXT_PADDING = 5;
  private static final int AXLE_TEXT_BUBBLE_GAP = 10;
  private static final int BUBBLE_ARROW_RADIUS = 10;

  /**
   * Pixel height of one y grid step. loadResources replaces this default from a dimension in the
   * constructor, so 80 is never used for drawing.
   */
  private int unitHeight = 80;
  private int divisions = 3;

  /**
   * Stays true until setData receives a non-empty list. It gates path building in onSizeChanged
   * and the curve and bubble in onDraw.
   */
  private boolean empty = true;
  private List<TimedRawSample> points;

  private int chartWidth;
  private int chartHeight;
  private int textHeight;

  private String timeFormat;
  private int maxValue = 25;
  /**
   * Index into `points` whose pixel position becomes the bubble tip and a sharp corner in the
   * curve.
   */
  private int selectedIndex;
  private float currentSpeed;
  private String unitLabel;
  /**
   * Set by buildPath only when a sample matches `selectedIndex`; otherwise they keep their
   * previous values.
   */
  private float selectedX;
  private float selectedY;

  private Path bubblePath = new Path();
  private Path linePath = new Path();

  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Path gridPath = new Path();

  /**
   * Filled once by buildPath. While it is non-empty, later buildPath calls return at once.
   */
  private List<PointF> pixelPoints = new ArrayList<>();
  private LinearGradient gradient;

  private int smallTextSize;
  private int largeTextSize;
  private int infoStrokeWidth;
  private int dataStrokeWidth;

  private int textColor;
  private int whiteColor;
  private int maxColor;

  private Rect textBounds = new Rect();
  private RectF bubbleRect = new RectF();
  /**
   * Minutes per x-axis division. Tick `i` is labelled `valueStep * i`, and buildPath multiplies it
   * by 60000 to get milliseconds.
   */
  private int valueStep;

  public SpeedView(Context context) {
    super(context);
    initPaints(null, 0);
  }

  public SpeedView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints(attrs, 0);
  }

  public SpeedView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaints(attrs, defStyle);
  }

  /**
   * Stores the chart data, then derives layout height, gradient and bubble colour from it. It
   * writes `params.height`, so the view must already have layout params.
   */
  public void setData(List<TimedRawSample> dataPoints, int selectedIndex, float currentSpeed,
      int timeStep) {
    valueStep = timeStep;
    empty = SportShareUtils.isEmpty(dataPoints);
    points = dataPoints;
    if (!empty) {
      this.selectedIndex = selectedIndex;
      this.currentSpeed = currentSpeed;
      // The axis top follows the fastest of currentSpeed and the samples, at least 1, rounded up
      // to a multiple of AXIS_STEP: 12.3 gives 13,
      // then 15. Empty data keeps the previous selection, speed and maxValue.
      float topSpeed = currentSpeed;
      for (TimedRawSample sample : dataPoints) {
        topSpeed = Math.max(topSpeed, sample.rawValue);
      }
      maxValue = Math.max(1, (int) Math.ceil(topSpeed));
      int remain = maxValue % AXIS_STEP == 0 ? 0 : (AXIS_STEP - maxValue % AXIS_STEP);
      maxValue += remain;
    }
    // A two-digit time label is measured to get the height of the label row that the chart height
    // includes.
    String text = String.format(timeFormat, 10);
    axisPaint.getTextBounds(text, 0, text.length(), textBounds);
    textHeight = textBounds.height();
    // The height is six unit heights plus the label row, both `PADDING`s and the vertical padding.
    // For example, unitHeight 80, label 20 and no padding gives 480 + 20 + 20 = 520. onMeasure
    // later recomputes chartHeight from the measured size.
    chartHeight = unitHeight * 6 + textBounds.height() + 2 * PADDING +
        getPaddingTop() + getPaddingBottom();

    ViewGroup.LayoutParams params = getLayoutParams();
    params.height = chartHeight;
    setLayoutParams(params);

    // `positionStep` is the gradient offset of the maximum-colour stop. With unitHeight 80 and
    // label height 20: bottom = 80 - 20 - 10 = 50, and 50 / 6 / 80 ≈ 0.104. That gives stops near
    // 0.104, 0.437, 0.604 and 0.771, running from top to bottom.
    int bottom = unitHeight - textBounds.height() - AXIS_STEP * 2;
    float positionStep = bottom / 6.0f / unitHeight;
    float[] positions = new float[]{
        positionStep,
        positionStep + 1 / (float) 3,
        positionStep + 1 / (float) 2,
        positionStep + 2 / (float) 3
    };
    int[] colors = new int[]{
        getResources().getColor(R.color.health_sport_velocity_maximum),
        getResources().getColor(R.color.health_sport_velocity_second),
        getResources().getColor(R.color.health_sport_velocity_third),
        getResources().getColor(R.color.health_sport_velocity_minimum)
    };
    // The bubble colour is sampled from the same stops at `1 - currentSpeed/maxValue +
    // positionStep`. For example, speed 12 with axis top 15 gives 0.2 + 0.104 ≈ 0.304, between the
    // first two stops.
    maxColor = ColorInterpolator.interpolateColor(colors, positions,
        1 - currentSpeed / maxValue + positionStep);
    // The gradient runs vertically from the top padding down by chartHeight. CLAMP repeats the end
    // colours beyond that span.
    gradient = new LinearGradient(getPaddingLeft(), getPaddingTop(),
        getPaddingLeft(), getPaddingTop() + chartHeight, colors, positions, Shader.TileMode.CLAMP);

    // Only a redraw is requested here; the pixel path itself is built in onSizeChanged.
    invalidate();
  }

  private void loadResources() {
    Resources resources = getResources();
    timeFormat = resources.getString(R.string.health_sport_detail_time_format);
    textColor = resources.getColor(R.color.health_sport_velocity_text);
    whiteColor = resources.getColor(android.R.color.white);
    maxColor = resources.getColor(R.color.health_sport_velocity_maximum);
    // The unit suffix is chosen once, from the imperial setting at construction time.
    unitLabel = SportFormatter.getUnit(resources, UnitsUtility.isImperial(getContext()),
        SportDataType.Speed);
    smallTextSize =
        resources.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_small);
    largeTextSize =
        resources.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_large);
    infoStrokeWidth =
        resources.getDimensionPixelSize(R.dimen.health_sport_detail_info_stroke_width);
    dataStrokeWidth =
        resources.getDimensionPixelSize(R.dimen.health_sport_detail_data_stroke_width);
    unitHeight = resources.getDimensionPixelSize(R.dimen.health_sport_detail_speed_height);
  }

  /**
   * loadResources must run first, because the paints take their sizes and colours from the fields
   * it sets.
   */
  private void initPaints(AttributeSet attrs, int defStyle) {
    loadResources();

    textPaint.setStrokeWidth(infoStrokeWidth);
    textPaint.setTextSize(largeTextSize);
    textPaint.setStyle(Paint.Style.FILL);
    FontHelper.applyTypeface(getContext(), textPaint);

    axisPaint.setStrokeWidth(infoStrokeWidth);
    axisPaint.setTextSize(smallTextSize);
    axisPaint.setColor(textColor);
    axisPaint.setStyle(Paint.Style.FILL);
    FontHelper.applyTypeface(getContext(), axisPaint);

    linePaint.setStrokeWidth(dataStrokeWidth);
    linePaint.setColor(whiteColor);
    linePaint.setStyle(Paint.Style.STROKE);

    gridPaint.setAlpha(0);
    gridPaint.setStrokeWidth(infoStrokeWidth);
    FontHelper.applyTypeface(getContext(), gridPaint);
    gridPaint.setColor(textColor);
    gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    // Grid lines are dashed as 4 px drawn, 4 px gap.
    PathEffect effect = new DashPathEffect(new float[]{4, 4}, 0);
    gridPaint.setPathEffect(effect);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Chart width and height are the measured size minus padding. This replaces the chartHeight
    // that setData computed.
    chartWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
    chartHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() -
        getPaddingBottom();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Pixel mapping needs the new size, and there is nothing to map without data.
    if (empty) {
      return;
    }
    buildPath();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Axes are drawn even with no data, so the empty placeholder still has a frame.
    drawAxes(canvas);
    if (empty) {
      return;
    }
    drawCurve(canvas);
    drawBubble(canvas);
  }

  private void drawCurve(Canvas canvas) {
    linePaint.setShader(gradient);
    canvas.drawPath(linePath, linePaint);
  }

  /**
   * Builds one path: a triangle whose tip is the selected point and whose base lies
   * `BUBBLE_ARROW_RADIUS` above it, plus a rounded rectangle resting on that base. For a 60×20
   * text, bubblePadding is 15 and the rectangle is 90×30.
   */
  private void drawBubble(Canvas canvas) {
    textPaint.setColor(maxColor);
    String value = Math.round(currentSpeed) + unitLabel;
    textPaint.getTextBounds(value, 0, value.length(), textBounds);
    int bubbleUpperY = (int) selectedY - BUBBLE_ARROW_RADIUS;
    int bubbleHeight = textBounds.height();
    int bubbleWidth = textBounds.width();
    int bubblePadding = bubbleHeight / 2 + AXLE_TEXT_PADDING;

    int bubbleStartX = (int) selectedX - bubbleWidth / 2 - bubblePadding;
    // The left edge is clamped so the whole rectangle stays between 0 and the view width; the
    // arrow stays at the selected point.
    if (bubbleStartX < 0) {
      bubbleStartX = 0; // Bubble is too leftward
    } else if (bubbleStartX > getWidth() - 2 * bubblePadding - bubbleWidth) {
      bubbleStartX = getWidth() - 2 * bubblePadding - bubbleWidth; // Bubble is too rightward
    }

    bubblePath.reset();
    bubblePath.moveTo((int) selectedX, (int) selectedY);
    bubblePath.lineTo((int) selectedX - BUBBLE_ARROW_RADIUS, bubbleUpperY);
    bubblePath.lineTo((int) selectedX + BUBBLE_ARROW_RADIUS, bubbleUpperY);
    bubblePath.lineTo((int) selectedX, (int) selectedY);

    textBounds.set(
        bubbleStartX,
        bubbleUpperY - 2 * bubblePadding,
        bubbleStartX + bubbleWidth + 2 * bubblePadding,
        bubbleUpperY);
    bubbleRect.set(textBounds);
    // The corner radius equals half the rectangle height (2 * bubblePadding), so both ends are
    // semicircles.
    bubblePath.addRoundRect(bubbleRect, bubblePadding, bubblePadding, Path.Direction.CCW);
    bubblePath.close();
    canvas.drawPath(bubblePath, textPaint);

    textPaint.setColor(whiteColor);
    // Because `AXLE_TEXT_BUBBLE_GAP` equals `BUBBLE_ARROW_RADIUS`, `selectedY - gap -
    // bubblePadding` is the rectangle's vertical centre. Subtracting half of descent + ascent
    // centres the glyphs on it.
    float bubbleBaselineY = selectedY - AXLE_TEXT_BUBBLE_GAP - bubblePadding -
        (textPaint.descent() + textPaint.ascent()) / 2;
    canvas.drawText(value, bubbleStartX + bubblePadding, bubbleBaselineY, textPaint);
  }

  private void drawAxes(Canvas canvas) {
    String text = String.format(timeFormat, 10);
    axisPaint.getTextBounds(text, 0, text.length(), textBounds);
    textHeight = textBounds.height();
    // The width of a two-digit label is used to right-align the last tick label and centre the
    // middle ones.
    int interval = textBounds.width();

    // X axis
    int baseLine = getPaddingTop() + chartHeight - textHeight - CIRCLE_RADIUS - AXLE_TEXT_PADDING;
    // The x axis sits above the label row, one circle radius and a padding. buildPath uses the
    // same y for speed 0.
    canvas.drawLine(getPaddingLeft(), baseLine, getPaddingLeft() + chartWidth, baseLine, axisPaint);

    // There are divisions + 1 ticks. The first label is left-aligned at the padding, the last is
    // right-aligned at the chart edge, and the rest are centred on their tick.
    for (int i = 0; i <= divisions; i++) {
      text = String.format(timeFormat, valueStep * i);
      int textPositionX = getPaddingLeft() + chartWidth * i / divisions;
      canvas.drawCircle(textPositionX, baseLine, CIRCLE_RADIUS, axisPaint);
      if (i == 0) {
        canvas.drawText(text, getPaddingLeft(),
            getPaddingTop() + chartHeight - textHeight / 2 - AXLE_TEXT_PADDING
                - (axisPaint.descent() + axisPaint.ascent()) / 2, axisPaint);
      } else if (i == divisions) {
        canvas.drawText(text, getPaddingLeft() + chartWidth - interval,
            getPaddingTop() + chartHeight - textHeight / 2 - AXLE_TEXT_PADDING -
                (axisPaint.descent() + axisPaint.ascent()) / 2, axisPaint);
      } else {
        canvas.drawText(text, getPaddingLeft() + chartWidth * i / divisions - interval / 2,
            getPaddingTop() + chartHeight - textHeight / 2 - AXLE_TEXT_PADDING -
                (axisPaint.descent() + axisPaint.ascent()) / 2, axisPaint);
      }
    }

    // Y axis
    String yLabel = String.valueOf(maxValue);
    // Matches the x-axis baseline, so grid level `i` is `i` unit heights above it.
    int baseY = getPaddingTop() + chartHeight - textHeight - CIRCLE_RADIUS - AXLE_TEXT_PADDING;
    axisPaint.getTextBounds(yLabel, 0, yLabel.length(), textBounds);
    int maximumWidth = textBounds.width();
    int maximumHeight = textBounds.height();
    // Because maxValue is a multiple of 5, the labels step evenly. For example, 15 gives 3, 6, 9,
    // 12, 15. Each dashed line starts `PADDING` right of the widest label, which is maxValue's
    // own.
    for (int i = 1; i <= AXIS_STEP; i++) {
      text = String.valueOf((maxValue / AXIS_STEP) * i);
      int textPositionY = baseY - unitHeight * i;
      canvas.drawText(text, getPaddingLeft(), textPositionY + maximumHeight / 2, axisPaint);
      gridPath.reset();
      gridPath.moveTo(getPaddingLeft() + PADDING + maximumWidth, baseY - unitHeight * i);
      gridPath.lineTo(getPaddingLeft() + chartWidth, baseY - unitHeight * i);
      canvas.drawPath(gridPath, gridPaint);
    }
    // Gets the empty flag and a point at mid-width, 3.5 unit heights above the baseline, between
    // the third and fourth grid levels.
    EmptyDataPainter.draw(canvas, empty,
        getPaddingLeft() + getWidth() / 2, baseY - unitHeight * 7 / 2,
        true);
  }

  /**
   * Maps samples to pixels and builds the smoothed curve. With the guard below, this happens only
   * on the first call that finds no stored points.
   */
  private void buildPath() {
    if (pixelPoints.size() > 0) {
      // leave as we are
      return;
    }
    pixelPoints.clear();
    int paddingLeft = getPaddingLeft();
    int size = points.size();
    long totalElapsedInMs = divisions * valueStep * 60000L;
    for (int i = 0; i < size; i++) {
      TimedRawSample dataPoint = points.get(i);
      // x spans divisions * valueStep minutes across chartWidth, e.g. 3 * 10 min = 1,800,000 ms. y
      // puts 0 on the x axis baseline drawn in drawAxes and maxValue five unitHeights
      // higher, on the top grid line.
      PointF point = new PointF(
          paddingLeft + dataPoint.timestampMs * chartWidth / totalElapsedInMs,
          getPaddingTop() + chartHeight - textHeight - CIRCLE_RADIUS - AXLE_TEXT_PADDING -
              dataPoint.rawValue * unitHeight * 5.0f / maxValue);
      // Records the selected sample's pixel position for the bubble.
      if (i == selectedIndex) {
        selectedX = point.x;
        selectedY = point.y;
      }
      pixelPoints.add(point);
    }

    linePath.reset();
    int length = pixelPoints.size();
    // With one point or none, the line path stays empty.
    if (length > 1) {
      PointF lastPoint = null;
      for (int i = 0; i < length; i++) {
        PointF currentPoint = pixelPoints.get(i);
        if (i == 0) {
          linePath.moveTo(currentPoint.x, currentPoint.y);
        } else {
          // The first segment is a line to the midpoint of the first two samples. Each later
          // segment is a quadTo with the previous sample as control, ending at the next midpoint,
          // so the curve passes through midpoints rather than samples. At `selectedIndex` a
          // straight line runs to the sample itself, so the bubble tip lies on the curve.
          float centerX = (lastPoint.x + currentPoint.x) / 2;
          float centerY = (lastPoint.y + currentPoint.y) / 2;
          if (i == 1) {
            linePath.lineTo(centerX, centerY);
          } else if (i == selectedIndex) {
            linePath.lineTo(currentPoint.x, currentPoint.y);
          } else {
            linePath.quadTo(lastPoint.x, lastPoint.y, centerX, centerY);
          }
        }
        lastPoint = currentPoint;
      }
      // Closes the gap from the last midpoint to the final sample.
      linePath.lineTo(lastPoint.x, lastPoint.y);
    }
  }
}
