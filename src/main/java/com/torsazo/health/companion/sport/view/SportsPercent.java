/*
 * Draws a pie-style percentage indicator: a faint full disc with an opaque wedge on top, whose
 * sweep follows the percent set from outside. setPercent stores the value and invalidates. onDraw
 * recomputes the square bounds from the current size, then paints the disc and then the wedge, so
 * the wedge covers the disc. Both shapes share one Paint whose colour and alpha are reset before
 * each.
 */
package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torsazo.companion.R;

public class SportsPercent extends View {
  /**
   * Alpha out of 255 for the background disc, about 31% opacity.
   */
  private int alpha = 80;
  private RectF arcRect = new RectF();
  private Paint paint;
  private int percent;

  public SportsPercent(Context context) {
    this(context, null);
  }

  public SportsPercent(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SportsPercent(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaint();
  }

  private void initPaint() {
    paint = new Paint(1);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(getContext().getResources().getColor(R.color.health_sport_percent_start));
  }

  public void setPercent(int percent) {
    this.percent = percent;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    updateArcRect();
    drawCircle(canvas);
    drawProgressArc(canvas);
  }

  private void updateArcRect() {
    int width = getWidth();
    int height = getHeight();
    float diameter = getDiameter();
    // Centres a square whose side is the smaller view dimension; integer halving means a 101-pixel
    // width puts the centre at 50.
    this.arcRect = new RectF((float) (width / 2) - diameter / 2.0f, (float) (height / 2) - diameter / 2.0f,
        (float) (width / 2) + diameter / 2.0f, (float) (height / 2) + diameter / 2.0f);
  }

  private void drawCircle(Canvas canvas) {
    this.paint.setColor(getContext().getResources().getColor(R.color.health_sport_percent_start));
    this.paint.setAlpha(this.alpha);
    float radius = getRadius();
    canvas.drawCircle((float) (getWidth() / 2), (float) (getHeight() / 2), radius, this.paint);
  }

  private void drawProgressArc(Canvas canvas) {
    this.paint.setAlpha(255);
    this.paint.setColor(getContext().getResources().getColor(R.color.health_sport_percent_end));
    // Starts at 0 degrees (3 o'clock) and sweeps clockwise. Integer maths truncates, so 33 percent
    // gives 11880 / 100 = 118 degrees. useCenter true makes it a filled wedge rather than an open
    // arc.
    canvas.drawArc(this.arcRect, 0.0f, (float) ((this.percent * 360) / 100), true, this.paint);
  }

  public float getRadius() {
    return getDiameter() / 2.0f;
  }

  public float getDiameter() {
    return (float) Math.min(getWidth(), getHeight());
  }
}
