/*
 * Grid that takes its full content height, swallows down and move touches, and draws connector
 * lines and share icons over its items after the children are drawn. The constructor decodes the
 * icon and makes a half-height copy; dispatchDraw picks between the two by item position.
 */
package com.torsazo.health.companion.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.torsazo.companion.R;

/**
 * Grid view that does not scroll and draws share lines between its items.
 */
public class ShareGridView extends GridView {
    private Bitmap shareIcon;

    private Bitmap flippedShareIcon;

    public ShareGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareGridView(Context context) {
        this(context, null);
    }

    public ShareGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        shareIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_share_line_bold);

        Matrix faceChangedMatrix = new Matrix();

        // Scales height by 0.5 and keeps the width, so the copy is a squashed version of the icon.
        faceChangedMatrix.postScale(1.0f, 0.5f);
        flippedShareIcon = Bitmap.createBitmap(shareIcon, 0, 0,
                shareIcon.getWidth(), shareIcon.getHeight(), faceChangedMatrix, false);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Down and move events are consumed here and never reach the children or the grid's
        // scrolling; other actions are dispatched as usual.
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with a very large size lets the grid measure to its full content height;
        // shifting right by 2 keeps the size within the bits a MeasureSpec has for size.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        View firstView = getChildAt(0);

        if (firstView == null) {
            return;
        }

        // Derives columns from the first child's width, e.g. 600 / 300 = 2.
        int columnCount = getWidth() / firstView.getWidth();

        int firstColumnIndex = 0;

        int total = getChildCount();

        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(getContext().getResources().getColor(R.color.settingsLineColor));

        for (int i = firstColumnIndex; i < total; i++){
            View view = getChildAt(i);

            // With more than two items: an icon above the first item, a vertical line to its
            // right, and an icon under each first-column item; with one or two items only a short
            // inset line is drawn.
            if (total > 2) {
                if(i == firstColumnIndex){
                    canvas.drawBitmap(shareIcon, view.getLeft() + 30, view.getTop() - 10, null);
                }
                if(i == firstColumnIndex){
                    // Extends (total - 1) / 2 item heights, by integer division, below the first
                    // item: five items give two heights.
                    canvas.drawLine(view.getRight(), view.getTop() + view.getHeight() / 3, view.getRight(), view.getBottom() + view.getHeight() * ((total - 1) / 2), borderPaint);
                }
                if((i % columnCount) == firstColumnIndex){
                    Bitmap topShareBmp;

                    // Every first-column item except the last child gets the half-height icon; the
                    // last child gets the full icon.
                    if (i < total - 1) {
                        topShareBmp = flippedShareIcon;
                    } else {
                        topShareBmp = shareIcon;
                    }

                    canvas.drawBitmap(topShareBmp, view.getLeft() + 30, view.getBottom() + 10, borderPaint);
                }
            } else if (i == firstColumnIndex) {
                // The line is inset 30 px from the top and bottom of the first item.
                canvas.drawLine(view.getRight(), view.getTop() + 30, view.getRight(), view.getBottom() - 30, borderPaint);
            }
        }
    }

}
