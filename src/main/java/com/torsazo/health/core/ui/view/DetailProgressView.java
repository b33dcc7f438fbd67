/*
 * Draws up to three concentric progress rings using the Step, Exercise and Active styles, chosen
 * by a bit mask (1, 2, 4) read from XML attributes. The constructor builds a ProgressDrawable for
 * each requested bit in that fixed order. setProgressVisible later shows a subset of them, and
 * onLayout insets each visible ring by its position in that list. setProgress updates one ring.
 * When asked to animate, onDraw starts the drawables' animations, and a Handler message loop steps
 * them about every 33 ms until none is still animating.
 */
package com.torsazo.health.core.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.torsazo.companion.R;

import mms.ProgressDrawable;

public class DetailProgressView extends View implements Handler.Callback {

  /**
   * Bit mask of rings to create; the default 7 sets all three bits.
   */
  private int progressType;
  /**
   * allDrawables and allTypes hold every ring built in the constructor. activeDrawables and
   * activeTypes are the visible subset, kept index-aligned so that a type's index finds its
   * drawable.
   */
  private List<ProgressDrawable> allDrawables;
  private List<ProgressDrawable> activeDrawables;
  private List<Integer> allTypes;
  private List<Integer> activeTypes;
  private float progressSpace;
  private float drawableSize;
  private float drawableOffset;
  private Rect bounds = new Rect();
  private boolean animating = false;
  private Handler handler = new Handler(this);

  public DetailProgressView(Context context, @Nullable AttributeSet attrs,
                            int defStyleAttr, int defStyleRes) {
    super(context, attrs);

    TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs,
        R.styleable.ProgressView, defStyleAttr, defStyleRes);

    progressType = ta.getInt(R.styleable.ProgressView_hpv_progressType, 7);

    progressSpace = ta.getDimensionPixelSize(R.styleable.ProgressView_hpv_progressSpace, 0);

    int styleStep = ta.getResourceId(R.styleable.ProgressView_hpv_stepProgressStyle,
        R.style.ProgressDrawable_Step);
    int styleProgress = ta.getResourceId(R.styleable.ProgressView_hpv_exerciseProgressStyle,
        R.style.ProgressDrawable_Exercise);
    int styleActive = ta.getResourceId(R.styleable.ProgressView_hpv_activeProgressStyle,
        R.style.ProgressDrawable_Active);

    ta.recycle();

    // bitCount gives the number of rings requested; for example, 5 (bits 1 and 4) sizes the lists
    // for 2.
    final int drawableCount = Integer.bitCount(progressType);

    activeDrawables = new ArrayList<>(drawableCount);
    activeTypes = new ArrayList<>(drawableCount);

    allDrawables = new ArrayList<>(drawableCount);
    allTypes = new ArrayList<>(drawableCount);

    // order: steps, progress, active
    if ((progressType & 1) > 0) {
      activeDrawables.add(new ProgressDrawable(context, attrs, 0, styleStep));
      activeTypes.add(1);
    }

    if ((progressType & 2) > 0) {
      activeDrawables.add(new ProgressDrawable(context, attrs, 0, styleProgress));
      activeTypes.add(2);
    }

    if ((progressType & 4) > 0) {
      activeDrawables.add(new ProgressDrawable(context, attrs, 0, styleActive));
      activeTypes.add(4);
    }

    allDrawables.addAll(activeDrawables);
    allTypes.addAll(activeTypes);

    // Every ring is spaced using the first drawable's stroke width, and half of it becomes the
    // outer inset; with no rings both are zero.
    drawableSize = activeDrawables.isEmpty() ? 0f : activeDrawables.get(0).getStrokeWidth();
    drawableOffset = drawableSize / 2f;

    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  public DetailProgressView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DetailProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, R.style.ProgressView);
  }

  /**
   * Only types built in the constructor can be shown, and other bits are ignored. The order stays
   * 1, 2, 4 whatever the mask.
   */
  public void setProgressVisible(int progressType) {
    activeDrawables.clear();
    activeTypes.clear();

    if ((progressType & 1) > 0) {
      int i = allTypes.indexOf(1);
      if (i != -1) {
        activeDrawables.add(allDrawables.get(i));
        activeTypes.add(1);
      }
    }
    if ((progressType & 2) > 0) {
      int i = allTypes.indexOf(2);
      if (i != -1) {
        activeDrawables.add(allDrawables.get(i));
        activeTypes.add(2);
      }
    }
    if ((progressType & 4) > 0) {
      int i = allTypes.indexOf(4);
      if (i != -1) {
        activeDrawables.add(allDrawables.get(i));
        activeTypes.add(4);
      }
    }
    // Ring insets depend on list position, so layout is rerun with changed forced to true to
    // rebuild every ring's bounds.
    onLayout(true, getLeft(), getTop(), getRight(), getBottom());
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Ignores the height spec and makes the view square, using its width.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    setMeasuredDimension(width, width);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    if (changed) {
      final int count = activeDrawables.size();
      // Each ring moves inward by one stroke plus the spacing. With stroke 10 and spacing 4, the
      // insets are 5, 19 and 33, so on a 300-pixel view ring 1 spans 19 to 281.
      final float gap = progressSpace + drawableSize;
      float offset = drawableOffset;

      for (int i = 0; i < count; i++) {
        computeBounds(bounds, (offset + i * gap), (offset + i * gap),
            (right - left) - (offset + i * gap), (bottom - top) - (offset + i * gap));
        activeDrawables.get(i).setBounds(bounds);
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // While the animating flag is set, a draw that finds no drawable mid-animation starts all of
    // them and posts the first step message.
    if (animating && !isAnimating()) {
      for (ProgressDrawable drawable : activeDrawables) {
        drawable.startAnimation();
      }
      handler.sendEmptyMessageDelayed(0, 33);// about 30fps
    }

    for (Drawable drawable : activeDrawables) {
      drawable.draw(canvas);
    }
  }

  /**
   * Parameters are top, left, right, bottom, and callers pass equal top and left. Rounding moves
   * top and right down and moves left and bottom up.
   */
  private Rect computeBounds(@NonNull Rect bounds, float top, float left, float right,
                             float bottom) {
    bounds.top= (int) Math.floor(top);
    bounds.left=(int) Math.ceil(left);
    bounds.right=(int) Math.floor(right);
    bounds.bottom=(int) Math.ceil(bottom);
    return bounds;
  }

  /**
   * True if any visible drawable is still animating; false for an empty list.
   */
  private boolean isAnimating() {
    boolean animating = false;
    for (ProgressDrawable drawable : activeDrawables) {
      animating = animating | drawable.isAnimating();
    }
    return animating;
  }

  public void setProgress(int progressType, @IntRange(from = 0) int progress,
                          boolean animat) {
    if (activeDrawables.isEmpty()) {
      return;
    }

    // lowestOneBit keeps one type when several bits are passed, so 6 updates only ring 2. A type
    // that is not currently visible is ignored.
    progressType = Integer.lowestOneBit(progressType);
    int index = activeTypes.indexOf(progressType);

    if (index < 0) {
      return;
    }

    animating = animat;

    activeDrawables.get(index).setProgress(progress);

    invalidate();
  }


  /**
   * Truncates the fraction (7.9 becomes 7) and always animates.
   */
  public void setProgress(int progressType, float progress) {
    setProgress(progressType, (int) progress, true);
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 0: {
        // The loop reposts itself only while some drawable is animating, so it stops once every
        // drawable finishes.
        if (isAnimating()) {
          for (ProgressDrawable drawable : activeDrawables) {
            drawable.stepAnimation();
          }
          handler.sendEmptyMessageDelayed(0, 33);
          invalidate();
        }
        break;
      }
    }
    return true;
  }
}
