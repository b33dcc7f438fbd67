/*
 * Gives the MaskImageView base class a circular mask, which is a bitmap the size of the view with
 * an opaque black oval filling its bounds.
 */
package com.torsazo.companion.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import speech.sdk.MaskImageView;

public class CircularImage extends MaskImageView {

    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Bitmap createMask() {
        // The size comes from getWidth and getHeight, so this must run after layout when both are
        // positive, because Bitmap.createBitmap throws on a zero width or height.
        Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);

        float width = getWidth();
        float height = getHeight();
        // The oval touches all four edges, so a square view gives a circle and a non-square view
        // gives an ellipse.
        maskCanvas.drawOval(new RectF(0, 0, width, height), paint);
        return mask;
    }

}
