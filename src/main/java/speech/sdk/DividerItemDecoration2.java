package speech.sdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider lines of one colour and thickness between RecyclerView items. orientation 0 draws a line
 * under each item (a list), 1 a line right of each item, 2 both (a grid). Each line is inset by
 * gap pixels at both its ends.
 */
public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int size;
    private final int gap;
    private final Paint paint = new Paint();

    public DividerItemDecoration2(int orientation, int color, int size, int gap) {
        this.orientation = orientation;
        this.size = size;
        this.gap = gap;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, orientation != 0 ? size : 0, orientation != 1 ? size : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation != 1) {
                c.drawRect(child.getLeft() + gap, child.getBottom(), child.getRight() - gap,
                        child.getBottom() + size, paint);
            }
            if (orientation != 0) {
                c.drawRect(child.getRight(), child.getTop() + gap, child.getRight() + size,
                        child.getBottom() - gap, paint);
            }
        }
    }
}
