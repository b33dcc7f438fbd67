/*
 * An image view that sizes itself to its drawable's aspect ratio. By default it keeps the measured
 * width and derives the height. With adjustWidth it keeps the measured height and derives the
 * width. The flag comes from the XML attribute or from setAdjustWidth.
 */
package com.torsazo.companion.base.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.torsazo.companion.R;

public class RatioImageView extends AppCompatImageView {
  private boolean adjustWidth = false;

  public RatioImageView(Context context) {
    super(context);
  }

  public RatioImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
    int count = ta.getIndexCount();
    for (int i = 0; i < count; i++) {
      int attr = ta.getIndex(i);
      if (attr == R.styleable.RatioImageView_adjustWidth) {
        // Only this two-argument constructor reads the attribute; the three-argument one leaves
        // adjustWidth false.
        adjustWidth = ta.getBoolean(attr, adjustWidth);
      }
    }
    ta.recycle();
  }

  public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    Drawable d = getDrawable();
    if (d != null) {
      int w = getMeasuredWidth();
      // Example: a measured width of 300 with a 100x50 drawable gives factor 3 and height 150.
      float factor = (float) w / d.getIntrinsicWidth();
      int h = (int) (factor * d.getIntrinsicHeight());
      int width = (int) (factor * d.getIntrinsicWidth());
      if (adjustWidth) {
        h = getMeasuredHeight();
        // Example: a measured height of 200 with a 100x50 drawable gives a width of 400. The
        // height computed above is discarded in this branch.
        width = (int) ((float) h / d.getIntrinsicHeight() * d.getIntrinsicWidth());
      } else {
        width = getMeasuredWidth();
      }
      setMeasuredDimension(width, h);
    } else {
      // With no drawable the view becomes a square of the measured width.
      setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
  }

  public void setAdjustWidth(boolean adjustWidth) {
    this.adjustWidth = adjustWidth;
  }
}
