package com.torsazo.companion.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.LinearLayout;

import speech.sdk.TouchAreaManager;

public class LargeTouchableAreasView extends LinearLayout {
  // Dispatches touches to one TouchDelegate per child, each spanning the full height.
  private TouchAreaManager touchAreaManager;
  /**
   * -1 never equals a real size, so the first onLayout always builds the touch areas.
   */
  private int layoutWidth = -1;
  private int layoutHeight = -1;

  public LargeTouchableAreasView(Context context) {
    super(context);
    initView(context);
  }

  public LargeTouchableAreasView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  private void initView(Context context) {
    this.setOrientation(LinearLayout.HORIZONTAL);
    // Children cannot take focus; touches reach them through the delegates.
    this.setDescendantFocusability(LinearLayout.FOCUS_BLOCK_DESCENDANTS);
    touchAreaManager = new TouchAreaManager(this);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    int w = r - l;
    int h = b - t;
    // Areas are rebuilt only when this view's own size changes. A child resizing inside an
    // unchanged parent keeps its old area.
    if (w != layoutWidth || h != layoutHeight) {
      layoutWidth = w;
      layoutHeight = h;
      touchAreaManager.clearDelegates();
      for (int i = 0; i < getChildCount(); i++) {
        // Each area sits at the child's horizontal position in this view's coordinates, spans the
        // child's width and the full height, and forwards to that child.
        addTouchArea(new Rect(getChildAt(i).getLeft(), 0, getChildAt(i).getRight(), h), getChildAt(i));
      }
      setTouchDelegate(touchAreaManager);
    }
  }

  private void addTouchArea(Rect rect, View view) {
    touchAreaManager.addDelegate(new TouchDelegate(rect, view));
  }

}
