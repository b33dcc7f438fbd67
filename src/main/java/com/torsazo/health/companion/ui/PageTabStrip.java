/*
 * Draws, under its child tab views, an underline for the selected tab and short vertical dividers
 * between neighbouring tabs. setScrollPosition supplies the selected index and a 0 to 1 fraction
 * toward the next tab, and onDraw moves the underline that far between the two tabs. The color and
 * height setters change the paints or fields and redraw.
 */
package com.torsazo.health.companion.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Tab strip that draws an indicator under the selected tab and dividers between tabs.
 */
public class PageTabStrip extends LinearLayout {

  /**
   * line height.
   */
  private int indicatorHeight;

  /**
   * Divider height as a fraction of the strip height.
   */
  private float dividerRatio;

  /**
   * Index of the tab the underline starts from; it must be a valid child index when children
   * exist.
   */
  private int selectedPosition;

  /**
   * Fraction from 0 to 1 of the way toward the next tab.
   */
  private float positionOffset;

  private Paint indicatorPaint;

  private Paint dividerPaint;

  public PageTabStrip(Context context) {
    this(context, null);
    init();
  }

  public PageTabStrip(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
    init();
  }

  public PageTabStrip(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    // A layout skips onDraw unless this flag is cleared, so the strip would draw nothing without
    // it.
    setWillNotDraw(false);
    final float density = getResources().getDisplayMetrics().density;
    // The underline is 4 dp tall by default and the divider 1 dp wide.
    indicatorHeight = (int) (4 * density);
    indicatorPaint = new Paint();
    dividerRatio = 0.5f;
    dividerPaint = new Paint();
    dividerPaint.setStrokeWidth((int) (1 * density));
  }

  /**
   * Set the color of the underline.
   */
  public void setSelectedIndicatorColor(int color) {
    indicatorPaint.setColor(color);
    invalidate();
  }

  /**
   * Set the height of the underline.
   */
  public void setSelectedIndicatorHeight(int heightPx) {
    indicatorHeight = heightPx;
    invalidate();
  }

  /**
   * Set the divider color.
   */
  public void setDividerColor(int color) {
    dividerPaint.setColor(color);
    invalidate();
  }

  /**
   * Set the positon of tab.
   */
  public void setScrollPosition(int position, float positionOffset) {
    selectedPosition = position;
    this.positionOffset = positionOffset;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {

    final int height = getHeight();
    final int childCount = getChildCount();

    final float clampedDividerRatio = Math.min(Math.max(0, dividerRatio), 1);
    // Despite its name, this is the divider length: half the strip height by default.
    final int dividerTop = (int) (height * clampedDividerRatio);

    if (childCount > 0) {
      View selectedTitle = getChildAt(selectedPosition);
      int left = selectedTitle.getLeft();
      int right = selectedTitle.getRight();

      // Moves both edges linearly toward the next tab, e.g. an offset of 0.25 from left 0 toward a
      // next left of 200 gives 50.
      if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
        // Draw the selection partway between the tabs
        View nextTitle = getChildAt(selectedPosition + 1);
        left = (int) (positionOffset * nextTitle.getLeft() +
            (1.0f - positionOffset) * left);
        right = (int) (positionOffset * nextTitle.getRight() +
            (1.0f - positionOffset) * right);
      }

      // Insets the underline by a quarter of the tab width on each side, so it covers the middle
      // half.
      int padding = (int) ((right - left) * 0.25);

      canvas.drawRect(left + padding, height - indicatorHeight, right - padding, height,
          indicatorPaint);
    }

    // Vertical separators between the titles
    int separatorTop = (height - dividerTop) / 2;
    // Dividers are centred vertically: a 48 px strip gives a 24 px divider starting at 12; no
    // divider follows the last tab.
    for (int i = 0; i < childCount - 1; i++) {
      View child = getChildAt(i);
      canvas
          .drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerTop,
              dividerPaint);
    }
  }

}
