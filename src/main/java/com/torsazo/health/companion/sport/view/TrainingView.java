/*
 * Draws a horizontal bar chart of a workout in which each group is a training bar followed by a
 * shorter rest bar, with bar lengths scaled against a minute axis split by three dashed dividers.
 * Callers pass the segments to setTrainings, which counts groups, derives the axis length,
 * measures label text and writes the needed height into the layout params. onMeasure then reports
 * that height, and onDraw lays out rows from the same counts. The textBounds rect keeps the
 * group-label size measured in setTrainings and is reused while drawing for the label column width
 * and text heights. Bar gradients are built once a width is known.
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

import com.torsazo.health.companion.sport.viewmodel.pojo.UiTrain;

import java.util.List;

import speech.sdk.FontHelper;
import speech.sdk.R;

public class TrainingView extends View {

  private boolean dataLoaded;
  private List<UiTrain> trainings;
  private int trainCount;
  private int relaxCount;
  /**
   * Always equals trainCount, since each Train entry opens one row group.
   */
  private int groupCount;

  private int viewWidth;
  private int viewHeight;

  //bar properties
  private int trainBarHeight = 30;
  private int restBarHeight = 20;
  private int internalInterval = 10;  //interval between train bar and rest bar
  private int groupInterval = 15;     //interval between different groups

  //text
  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint largeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int speedTextWidth;
  private String timeFormat;
  private String speedFormat;
  private String groupsFormat;
  private int smallTextSize;
  private int largeTextSize;
  //bar color
  private int whiteColor;
  private int trainStartColor;
  private int trainEndColor;
  private int restStartColor;
  private int restEndColor;
  //dash properties
  private Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int strokeWidth;
  //paint for bars
  private Paint trainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  //dash path
  private Path dividerPath = new Path();

  //padding
  private int bottomMargin = 10;    //bottom margin between dash and bottom text

  //dash divider
  private int maxTrainMinutes = 3;    //axis length in minutes, next multiple of 3 above the longest entry

  private Rect textBounds = new Rect();
  private RectF barRect = new RectF();
  private LinearGradient trainGradient;
  private LinearGradient restGradient;

  public TrainingView(Context context) {
    super(context);
    initPaints(null, 0);
  }

  public TrainingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints(attrs, 0);
  }

  public TrainingView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaints(attrs, defStyle);
  }

  /**
   * Expects entries to alternate Train, Relax, Train and so on, starting with Train, because
   * onDraw reads group g's train at index 2(g-1) and its rest at 2g-1.
   */
  public void setTrainings(List<UiTrain> trains, int startIndex) {
    this.trainings = trains;
    computeMaxMinutes(trains);
    trainCount = 0;
    relaxCount = 0;
    groupCount = 0;
    for (UiTrain t : trains) {
      if(t.type == UiTrain.Type.Train) {
        trainCount++;
        groupCount++;
      } else if(t.type == UiTrain.Type.Relax) {
        relaxCount++;
      }
    }

    //update height
    String speedStr = String.format(speedFormat, 10, 10);
    largeTextPaint.getTextBounds(speedStr, 0, speedStr.length(), textBounds);
    speedTextWidth = textBounds.width();
    String groupStr = String.format(groupsFormat, groupCount);
    textPaint.getTextBounds(groupStr, 0, groupStr.length(), textBounds);
    // Example with the field defaults and two groups: 2*(30+20+10) + 15*3 = 165 px, plus paddings,
    // bottom margin and label height; one group interval sits above each group and one more below
    // the last.
    viewHeight = groupCount * (trainBarHeight + restBarHeight + internalInterval)
        + groupInterval * (groupCount + 1)
        + getPaddingTop() + getPaddingBottom() + bottomMargin + textBounds.height();
    // Writes into the existing layout params, so the view must already have them, for example
    // after being added to a parent.
    ViewGroup.LayoutParams lp = getLayoutParams();
    lp.height = viewHeight;
    setLayoutParams(lp);

    dataLoaded = true;
    invalidate();
  }

  private void loadResources() {
    Resources r = getResources();
    timeFormat = r.getString(R.string.health_sport_detail_time_format);
    speedFormat = r.getString(R.string.health_sport_share_time_format_speed);
    groupsFormat = r.getString(R.string.health_sport_detail_training_groups);
    whiteColor = r.getColor(android.R.color.white);
    trainStartColor = r.getColor(R.color.health_sport_training_start);
    trainEndColor = r.getColor(R.color.health_sport_training_end);
    restStartColor = r.getColor(R.color.health_sport_training_rest_start);
    restEndColor = r.getColor(R.color.health_sport_training_rest_end);

    smallTextSize = r.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_small);
    largeTextSize = r.getDimensionPixelSize(R.dimen.health_sport_detail_text_size_large);
    strokeWidth = r.getDimensionPixelSize(R.dimen.health_sport_detail_info_stroke_width);
    trainBarHeight = r.getDimensionPixelSize(R.dimen.health_sport_detail_training_height);
    restBarHeight = r.getDimensionPixelSize(R.dimen.health_sport_detail_training_rest_height);
    internalInterval = r.getDimensionPixelSize(R.dimen.health_sport_detail_training_internal_interval);
    groupInterval = r.getDimensionPixelSize(R.dimen.health_sport_detail_training_group_interval);
  }

  private void initPaints(AttributeSet attrs, int defStyle) {
    // Resources load first because the paint setup below reads the stroke width, text sizes and
    // colors that loadResources fills in.
    loadResources();
    textPaint.setStrokeWidth(strokeWidth);
    textPaint.setTextSize(smallTextSize);
    textPaint.setAlpha(128);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(getResources().getColor(R.color.health_sport_text_inside));
    FontHelper.applyFont(getContext(), textPaint);

    dashPaint.setStrokeWidth(strokeWidth);
    dashPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    dashPaint.setColor(whiteColor);
    // Alpha is set after the color because setColor replaces the alpha channel as well.
    dashPaint.setAlpha(60);
    dashPaint.setPathEffect(new DashPathEffect(new float[] {4, 4}, 0));
    FontHelper.applyFont(getContext(), dashPaint);

    largeTextPaint.setTextSize(largeTextSize);
    largeTextPaint.setStyle(Paint.Style.FILL);
    largeTextPaint.setColor(whiteColor);
    FontHelper.applyFont(getContext(), largeTextPaint);
  }

  /**
   * Truncates each duration to whole minutes, then raises the longest to the next multiple of 3
   * strictly above it: 4 min gives 4+(3-1)=6, and 6 min gives 9. If every entry is under a minute,
   * the previous value (initially 3) is kept.
   */
  private void computeMaxMinutes(List<UiTrain> trains) {
    int maxMin = 0;
    for (UiTrain t : trains) {
      int min = (int) (t.duration / (1000 * 60));
      if(min > maxMin) {
        maxMin = min;
      }
    }
    if(maxMin > 0) {
      maxTrainMinutes = maxMin + (3 - maxMin % 3);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Before setTrainings runs, the parent-given height is used; afterwards the height computed
    // from the groups wins, while the width always comes from the spec.
    if(!dataLoaded) {
      viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }
    viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    setMeasuredDimension(viewWidth, viewHeight);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Skips gradient setup until onMeasure has recorded a width.
    if(viewWidth == 0) {
      return;
    }
    // Built only once, so later size changes keep the first span, from the left padding to
    // two-thirds of that width.
    if(trainGradient == null) {
      trainGradient = new LinearGradient(getPaddingLeft(), getPaddingTop(),
          getPaddingLeft() + viewWidth * 2 / 3, getPaddingTop() + trainBarHeight, trainStartColor, trainEndColor,
          Shader.TileMode.CLAMP);
      trainPaint.setShader(trainGradient);
    }
    if(restGradient == null) {
      restGradient = new LinearGradient(getPaddingLeft(), getPaddingTop(),
          getPaddingLeft() + viewWidth * 2 / 3, getPaddingTop() + restBarHeight, restStartColor, restEndColor,
          Shader.TileMode.CLAMP);
      restPaint.setShader(restGradient);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    final int contentWidth = viewWidth - getPaddingLeft() - getPaddingRight();
    final int dashVerticalStart = getPaddingTop();
    final int contentHeight = viewHeight - getPaddingTop() - getPaddingBottom() - bottomMargin - textBounds.height();
    // The axis runs from startX to two-thirds of the view width; the remaining third holds the
    // duration text.
    final int endX = viewWidth * 2 / 3;
    // Leaves a column for the group labels, sized by the label for groupCount measured in
    // setTrainings, plus a 10 px gap.
    final int startX = getPaddingLeft() + 10 + textBounds.width();

    //draw vertical axis line
    canvas.drawLine(startX, dashVerticalStart, startX, dashVerticalStart + contentHeight, textPaint);

    int groupHeight = trainBarHeight + restBarHeight + internalInterval;
    for(int group = 1; group <= groupCount; group++) {
      // Whole seconds of this group's train entry.
      int minDuration = (int) (trainings.get((group - 1) * 2).duration / 1000);

      int trainTop = groupInterval * group + groupHeight * (group - 1) + getPaddingTop();
      // Length is axisLength * seconds / maxTrainMinutes / 60, multiplying first so integer
      // division keeps precision: a 300 px axis, 90 s and 3 min give 27000/3/60 = 150 px, half the
      // axis.
      barRect.set(startX + 3, trainTop, startX + (endX - startX) * minDuration / maxTrainMinutes / 60, trainTop + trainBarHeight);
      canvas.drawCircle(startX, trainTop + trainBarHeight / 2, 5, textPaint);
      // The shared paint is set back to opaque on each pass because the rest text below lowers its
      // alpha to 80.
      largeTextPaint.setAlpha(255);
      String str = String.format(speedFormat, minDuration / 60, minDuration % 60);
      // Subtracting half of ascent plus descent centers the text vertically on the bar midline.
      float baseLineY = trainBarHeight / 2 + trainTop - (largeTextPaint.descent() + largeTextPaint.ascent()) / 2;
      canvas.drawText(str, contentWidth - speedTextWidth / 2 - 10, baseLineY, largeTextPaint);
      canvas.drawRoundRect(barRect, trainBarHeight / 2, trainBarHeight / 2, trainPaint);
      //group name
      str = String.format(groupsFormat, group);
      canvas.drawText(str, getPaddingLeft(), trainTop + (trainBarHeight + restBarHeight + internalInterval) / 2 + textBounds.height() / 2, textPaint);

      //rest bar
      int restTop = trainTop + trainBarHeight + internalInterval;
      canvas.drawCircle(startX, restTop + restBarHeight / 2, 5, textPaint);
      // With fewer rests than trains, the last group has no rest entry and index 2*group-1 would
      // run past the list; for Train, Relax, Train only the first of two groups gets a rest bar.
      // The rest marker circle above is still drawn.
      if(group == groupCount && relaxCount < trainCount) {
        //don't draw rest bar
        continue;
      }
      minDuration = (int) (trainings.get(2 * group - 1).duration / 1000);
      largeTextPaint.setAlpha(80);
      str = String.format(speedFormat, minDuration / 60, minDuration % 60);
      baseLineY = restBarHeight / 2 + restTop - (largeTextPaint.descent() + largeTextPaint.ascent()) / 2;
      canvas.drawText(str, contentWidth - speedTextWidth / 2 - 10, baseLineY, largeTextPaint);
      barRect.set(startX + 3, restTop, startX + (endX - startX) * minDuration / maxTrainMinutes / 60, restTop + restBarHeight);
      canvas.drawRoundRect(barRect, restBarHeight / 2, restBarHeight / 2, restPaint);
    }

    //dash dividers and time labels
    for(int d = 1; d <= 3; d++) {
      // Dividers sit at one, two and three thirds of the axis and are labelled
      // maxTrainMinutes/3*d, which divides exactly since the axis is a multiple of 3: an axis of 6
      // gives labels 2, 4 and 6.
      int dashX = (endX - startX) * d / 3 + startX;
      // Reset so each divider is drawn alone rather than with the segments of earlier passes.
      dividerPath.reset();
      dividerPath.moveTo(dashX, dashVerticalStart);
      dividerPath.lineTo(dashX, dashVerticalStart + contentHeight);
      canvas.drawPath(dividerPath, dashPaint);
      String timeStr = String.format(timeFormat, maxTrainMinutes / 3 * d);
      // Labels sit in the band below the chart, shifted left by half of the measured group-label
      // width.
      canvas.drawText(timeStr, dashX - (textBounds.width()/2), viewHeight - getPaddingBottom() - bottomMargin/2 + textBounds.height()/2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
  }
}
