/*
 * Subclasses supply the mask bitmap. Drawing composes the image and the mask in an offscreen
 * layer, so the mask cuts only this view's pixels.
 */
package speech.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image shows only where the mask of createMask is opaque. The mask is made
 * once the view has a size, and again when the size changes.
 */
public abstract class MaskImageView extends ImageView {
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mask;

    public MaskImageView(Context context) {
        super(context);
        init();
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // DST_IN keeps what is already drawn, scaled by the mask's alpha: a half-transparent mask
        // pixel halves the image there.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public abstract Bitmap createMask();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the mask makes the next draw build one for the new size.
        mask = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw calls createMask only once the view has area.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        if (mask == null) {
            mask = createMask();
        }
        // Without the layer, DST_IN would also cut the parent's pixels under the view. Restoring
        // the layer merges the masked result back.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        canvas.restoreToCount(layer);
    }
}
