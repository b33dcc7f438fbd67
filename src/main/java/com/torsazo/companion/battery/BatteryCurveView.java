/*
 * Draws a battery-level history chart. setStats copies the history entries into time-sorted
 * points, keeps those within 30 days of the newest one, and asks for a redraw. Each onDraw
 * recomputes the plot area from the canvas size, maps every point to pixels in layoutPoints, and
 * then draws the title, axes, level labels, filled curve and date labels in that order. When a
 * remaining discharge or charge time is known, a projected point at level 0 or 100 extends the
 * time axis and is filled in a second color. The plot keeps margins of 80 px on the left, 64 on
 * the right, 62+40 at the top and 30 at the bottom.
 */
package com.torsazo.companion.battery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.torsazo.companion.R;
import com.torsazo.wear.battery.nano.WearBatteryStatsProtos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import speech.sdk.Logger;

public class BatteryCurveView extends View {

  /**
   * One history sample. Level and time come from the stats, while x and y are pixel positions that
   * layoutPoints rewrites on every draw.
   */
  class CurvePoint {
    public int level;
    public long time;
    public float x;
    public float y;
  }

  private Paint fillPaint;
  private WearBatteryStatsProtos.WearBatteryStats batteryStats = null;
  /**
   * Points grouped for drawing, each group filled as one closed shape. The list is replaced on
   * each setStats call.
   */
  List<List<CurvePoint>> pointGroups = new ArrayList<List<CurvePoint>>();
  /**
   * Extra end point set by layoutPoints when a remaining time applies, otherwise null. When
   * present, drawCurves and drawDateLabels use it as the right end of the axis.
   */
  private CurvePoint projectedPoint = null;

  private Paint textPaint;
  private String[] yLabels = {"100", "75", "50", "25"};
  /**
   * Pixel width of the time axis: the canvas width minus the 80 px left and 64 px right margins.
   * onDraw sets it before layoutPoints reads it.
   */
  private float plotWidth;
  /**
   * Pixel height of the level axis: the canvas height minus 62+40 at the top and 30 at the bottom.
   * For a 532 px canvas it is 400.
   */
  private float bottomHeight;
  private int textColor = getResources().getColor(R.color.battery_curve_text_color);
  private int pathColor = getResources().getColor(R.color.battery_curve_path_color);
  private int leftPathColor = getResources().getColor(R.color.battery_curve_left_path_color);

  public BatteryCurveView(Context context, AttributeSet attrs) {
    super(context, attrs);

    textPaint = new Paint();
    textPaint.setAntiAlias(true);
    textPaint.setColor(textColor);

    fillPaint = new Paint();
    fillPaint.setAntiAlias(true);
    fillPaint.setColor(pathColor);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    // Both sizes must be set before layoutPoints runs, because it scales every point by them.
    plotWidth = w - 80 - 64;
    bottomHeight = h - 62 - 40 - 30;
    canvas.drawColor(Color.WHITE);
    layoutPoints();

    textPaint.setTextSize(30);
    textPaint.setTextAlign(Paint.Align.CENTER);
    drawTitle(canvas);
    textPaint.setTextSize(1);
    // Draw the left vertical line.
    canvas.drawLine(79, 62 + 40, 79, h - 30 + 1, textPaint);
    // Draw the bottom horizontal line.
    canvas.drawLine(79, h - 30 + 1, w - 64, h - 30 + 1, textPaint);

    textPaint.setTextSize(18);
    textPaint.setTextAlign(Paint.Align.RIGHT);
    // Draw the labels in the left vertical line.
    float verticalStep = bottomHeight / yLabels.length;
    for (int i = 0; i < yLabels.length; i++) {
      canvas.drawText(yLabels[i], 72, i * verticalStep + 62 + 40 + 8, textPaint);
    }
    // Draw the curve groups.
    drawCurves(canvas);
    textPaint.setTextSize(18);
    textPaint.setTextAlign(Paint.Align.CENTER);
    // Draw the labels in bottom horizontal line.
    drawDateLabels(canvas);
  }

  /**
   * Labels the time axis under the first point and under the right end, which is the projected
   * point when there is one, so the last label may show a future time. It reads x positions, so
   * layoutPoints must already have run.
   */
  private void drawDateLabels(Canvas canvas) {
    if (pointGroups == null || pointGroups.isEmpty()) {
      return;
    }
    CurvePoint first = pointGroups.get(0).get(0);
    CurvePoint last = (projectedPoint == null)
            ? pointGroups.get(pointGroups.size() - 1).get(
                    pointGroups.get(pointGroups.size() - 1).size() - 1) : projectedPoint;

    String format = getResources().getString(R.string.curve_date_format);
    canvas.drawText(formatDate(first.time, format), first.x, canvas.getHeight() - 3, textPaint);
    canvas.drawText(formatDate(last.time, format), last.x, canvas.getHeight() - 3, textPaint);

    // Add a middle date label if the duration of the curve exceed 2 hour.
    if (last.time - first.time > 2 * 60 * 60 * 1000) {
      // The midpoint time and x are plain averages. For example, first at 08:00 with x 80 and last
      // at 12:00 with x 1016 give 10:00 at x 548. A 5 px tick is drawn just under the axis.
      canvas.drawText(formatDate((first.time + last.time) / 2, format),
              (first.x + last.x) / 2, canvas.getHeight() - 3, textPaint);
      textPaint.setTextSize(1);
      canvas.drawLine((first.x + last.x) / 2, canvas.getHeight() - 30,
              (first.x + last.x) / 2, canvas.getHeight() - 30 + 5, textPaint);
    }

    // Add a extra date label if the duration of the curve exceed 1 day.
    if (last.time - first.time > 24 * 60 * 60 * 1000) {
      // Subtracting the local hour and minute of the right-end time gives the start of that day,
      // seconds aside, so an end at 14:35:20 yields 00:00:20. That x uses the layoutPoints
      // mapping, and a full-height line marks the day boundary with the date above the plot.
      String hours = formatDate(last.time, "HH");
      String minutes = formatDate(last.time, "mm");
      long dateTime = last.time - Integer.parseInt(hours) * 60 * 60 * 1000
              - Integer.parseInt(minutes) * 60 * 1000;
      String dateString = formatDate(dateTime, "MM/dd");
      float x = plotWidth * (dateTime - first.time) / (last.time - first.time) + 80;
      textPaint.setTextSize(18);
      canvas.drawText(dateString, x, 62 + 40 - 3, textPaint);
      textPaint.setTextSize(1);
      canvas.drawLine(x, 62 + 40, x, canvas.getHeight() - 30, textPaint);
    }
  }

  @SuppressLint("SimpleDateFormat")
  private String formatDate(long time, String format) {
    Date date = new Date(time);
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
    return simpleDateFormat.format(date);
  }

  /**
   * A title is built only when stats exist and the current level is positive. The charging flag
   * picks the suffix: charge time while charging, battery time otherwise, each added only when
   * positive. Nothing is drawn when no title results.
   */
  private void drawTitle(Canvas canvas) {
    String title = null;
    if (batteryStats != null) {
      Logger.d("BatteryCurveView", "drawTitle: currentLevel = " + batteryStats.curLevel
              + ", isCharging = " + batteryStats.isCharging + ", chargeTimeRemain = "
              + batteryStats.chargeTimeRemain);
      if (batteryStats.curLevel > 0) {
        title = String.format(getResources().getString(R.string.curve_level), batteryStats.curLevel);
        if (batteryStats.isCharging && batteryStats.chargeTimeRemain > 0) {
          String futureTimeString = formatDuration(batteryStats.chargeTimeRemain);
          title += String
              .format(getResources().getString(R.string.curve_future_charge), futureTimeString);
        } else if (!batteryStats.isCharging && batteryStats.batteryTimeRemain > 0) {
          String futureTimeString = formatDuration(batteryStats.batteryTimeRemain);
          title += String
              .format(getResources().getString(R.string.curve_future_use), futureTimeString);
        }
      }
    }
    if (!TextUtils.isEmpty(title)) {
      canvas.drawText(title, canvas.getWidth() / 2, 62, textPaint);
    }
  }

  /**
   * Converts milliseconds to whole minutes, dropping seconds, and then splits them. For example,
   * 5,400,000 ms is 90 minutes and gives "1" + hour + "30" + minute, while 1,800,000 ms has no
   * hour part and gives "30" + minute.
   */
  private String formatDuration(long duration) {
    String hour = getResources().getString(R.string.curve_hour);
    String minute = getResources().getString(R.string.minute);
    duration = duration / 60 / 1000;
    long min = duration % 60;
    long hr = duration / 60;
    if (hr == 0) {
      return min + minute;
    } else {
      return hr + hour + min + minute;
    }
  }

  /**
   * Each group becomes a closed shape: it starts on the baseline at its first x, runs through
   * every point, and drops back to the baseline at its last x, filled with the path color.
   */
  private void drawCurves(Canvas canvas) {
    if (pointGroups == null || pointGroups.isEmpty()) {
      return;
    }
    int h = canvas.getHeight();
    // Draw the curve groups.
    for (List<CurvePoint> points : pointGroups) {
      Path p = new Path();
      for (int i = 0; i < points.size(); i++) {
        CurvePoint point = points.get(i);
        if (i == 0) {
          p.moveTo(point.x, h - 30);
        }
        p.lineTo(point.x, point.y);
        if (i == points.size() - 1) {
          p.lineTo(point.x, h - 30);
          p.close();
          fillPaint.setColor(pathColor);
          canvas.drawPath(p, fillPaint);
        }
      }
    }
    // Draw the projected curve.
    List<CurvePoint> lastGroup = pointGroups.get(pointGroups.size() - 1);
    CurvePoint last = lastGroup.get(lastGroup.size() - 1);
    if (projectedPoint != null) {
      Path p = new Path();
      p.moveTo(last.x, h - 30);
      p.lineTo(last.x, last.y);
      p.lineTo(projectedPoint.x, projectedPoint.y);
      p.lineTo(projectedPoint.x, h - 30);
      p.close();
      fillPaint.setColor(leftPathColor);
      canvas.drawPath(p, fillPaint);
    }
  }

  /**
   * The stats object is read directly, so it must not be null. An empty history leaves no groups,
   * and onDraw then draws only the title and axes. Sorting matters because buildPointGroups treats
   * the last element as the newest.
   */
  public void setStats(WearBatteryStatsProtos.WearBatteryStats stats) {
    batteryStats = stats;
    WearBatteryStatsProtos.BatteryHistory[] data = batteryStats.batteryHistory;
    CurvePoint[] curvePoints = new CurvePoint[data.length];
    for (int i = 0; i < data.length; i++) {
      curvePoints[i] = new CurvePoint();
      curvePoints[i].level = data[i].level;
      curvePoints[i].time = data[i].time;
    }
    // Sort the curvePoints.
    Arrays.sort(curvePoints, new Comparator<CurvePoint>() {

      @Override
      public int compare(CurvePoint lhs, CurvePoint rhs) {
        long diff = lhs.time - rhs.time;
        if (diff > 0) {
          return 1;
        } else if (diff < 0) {
          return -1;
        } else {
          return 0;
        }
      }
    });
    // Group the sorted points, dropping those older than 30 days.
    pointGroups.clear();
    pointGroups = buildPointGroups(curvePoints);
    invalidate();
  }

  /**
   * Points more than 30 days older than the newest point are skipped. Every remaining point joins
   * one group, which is created for the first kept point and never replaced. With no points the
   * result is an empty list.
   */
  private List<List<CurvePoint>> buildPointGroups(CurvePoint[] curvePoints) {
    List<List<CurvePoint>> newGroups = new ArrayList<List<CurvePoint>>();
    // Get the time of the last point. If there are no points, use the current time.
    long lastTime = System.currentTimeMillis();
    if (curvePoints != null && curvePoints.length > 0) {
      lastTime = curvePoints[curvePoints.length - 1].time;
    }
    // Group the curve points.
    List<CurvePoint> group = null;
    for (CurvePoint point : curvePoints) {
      long gap = lastTime - point.time;
      // Just show the recently month data.
      if (gap > TimeUnit.DAYS.toMillis(30)) {
        continue;
      }
      if (group == null) {
        group = new ArrayList<CurvePoint>();
        newGroups.add(group);
      }
      group.add(point);
    }
    return newGroups;
  }

  /**
   * Maps time to x and level to y. Time runs from the first point to the last point, or to the
   * projected point when a remaining time applies. Levels map linearly, with 100 at y 102 and 0 at
   * y 102 + bottomHeight. For example, with plotWidth 936, points at 0 h and 10 h plus 2 h of
   * battery left give a 12 h span, so the last point lands at x 860 and the projected point at
   * 1016.
   */
  private void layoutPoints() {
    if (pointGroups == null || pointGroups.isEmpty()) {
      return;
    }
    projectedPoint = null;
    CurvePoint first = pointGroups.get(0).get(0);
    List<CurvePoint> lastG = pointGroups.get(pointGroups.size() - 1);
    CurvePoint last = lastG.get(lastG.size() - 1);
    long duration = last.time - first.time;
    // Add the projected point data.
    if (!batteryStats.isCharging && batteryStats.batteryTimeRemain > 0) {
      duration = duration + batteryStats.batteryTimeRemain;
      projectedPoint = new CurvePoint();
      projectedPoint.level = 0;
      projectedPoint.time = last.time + batteryStats.batteryTimeRemain;
      projectedPoint.x = plotWidth * (projectedPoint.time - first.time) / duration + 80;
      projectedPoint.y = bottomHeight + 62 + 40;
    } else if (batteryStats.isCharging && batteryStats.chargeTimeRemain > 0) {
      duration = duration + batteryStats.chargeTimeRemain;
      projectedPoint = new CurvePoint();
      projectedPoint.level = 100;
      projectedPoint.time = last.time + batteryStats.chargeTimeRemain;
      projectedPoint.x = plotWidth * (projectedPoint.time - first.time) / duration + 80;
      projectedPoint.y = 62 + 40;
    }
    // A zero span means a single point, or points sharing one time, with no projection. Only the
    // first point is placed, 1 px inside the left axis, which avoids dividing by zero.
    if (duration == 0) {
      first.x = 81;
      first.y = bottomHeight * (100 - first.level) / 100 + 62 + 40;
      return;
    }
    for (List<CurvePoint> group : pointGroups) {
      for (CurvePoint point : group) {
        point.x = plotWidth * (point.time - first.time) / duration + 80;
        point.y = bottomHeight * (100 - point.level) / 100 + 62 + 40;
      }
    }
  }
}
