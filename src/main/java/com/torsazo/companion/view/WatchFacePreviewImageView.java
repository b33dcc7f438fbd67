/*
 * Keeps each preview square in the grid by measuring its height from its width.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A watch-face preview in the gallery grid: as tall as it is wide.
 */
public class WatchFacePreviewImageView extends ImageView {

    public WatchFacePreviewImageView(Context context) {
        super(context);
    }

    public WatchFacePreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchFacePreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the ImageView measure both sides against
        // the column width, so the height follows the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
