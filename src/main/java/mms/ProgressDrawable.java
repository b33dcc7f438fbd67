/*
 * Draws a progress ring inside the drawable's bounds. It paints a full circle with the track
 * paint, then an arc with the progress paint that starts at the top and sweeps clockwise by 3.6
 * degrees per percent. setProgress stores the target value. After startAnimation, each
 * stepAnimation call moves the shown value a fifteenth of the way toward that target. Neither
 * startAnimation nor stepAnimation calls invalidateSelf, so the caller must redraw after each
 * step.
 */
package mms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.torsazo.companion.R;

/**
 * One ring of DetailProgressView: a full track in the background colour and an arc from the top,
 * clockwise, for the progress in percent (a full turn at 100, more laps drawn over it). Stroke and
 * colours come from a ProgressDrawable style. The animation grows the arc from 0 in steps.
 */
public class ProgressDrawable extends Drawable {
    /**
     * Number of stepAnimation calls from startAnimation until the arc reaches the full progress
     * value.
     */
    private static final int ANIMATION_STEPS = 15;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float strokeWidth;
    private int progress;
    private float shown;
    /**
     * Starts equal to ANIMATION_STEPS, which means no animation runs until startAnimation resets
     * it to 0.
     */
    private int step = ANIMATION_STEPS;

    public ProgressDrawable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // A null attribute set means only the theme's defStyleAttr or defStyleRes supply values;
        // otherwise the defaults below apply.
        TypedArray ta = context.getTheme().obtainStyledAttributes(null, R.styleable.ProgressDrawable,
                defStyleAttr, defStyleRes);
        strokeWidth = ta.getDimension(R.styleable.ProgressDrawable_pd_strokeWidth, 8f);
        trackPaint.setColor(ta.getColor(R.styleable.ProgressDrawable_pd_trackColor, 0x33FFFFFF));
        progressPaint.setColor(ta.getColor(R.styleable.ProgressDrawable_pd_progressColor, 0xFFFFFFFF));
        // The TypedArray is recycled only after every value has been read from it.
        ta.recycle();
        // Both paints share the stroke width and round caps, so the arc lies exactly over the
        // track.
        for (Paint paint : new Paint[]{trackPaint, progressPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // With no animation running, the new value shows at once; during an animation the next
        // step reads the new progress instead.
        shown = step >= ANIMATION_STEPS ? progress : shown;
        invalidateSelf();
    }

    public void startAnimation() {
        step = 0;
        shown = 0;
    }

    public boolean isAnimating() {
        return step < ANIMATION_STEPS;
    }

    public void stepAnimation() {
        if (step < ANIMATION_STEPS) {
            step++;
            // Example: progress 80 at step 5 gives 80 * 5 / 15 ≈ 26.7, and at step 15 exactly 80;
            // the float divisor keeps the fraction.
            shown = progress * step / (float) ANIMATION_STEPS;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Strokes are centred on the oval, so half of the stroke width extends outside the bounds.
        oval.set(getBounds());
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        if (shown > 0) {
            // -90 degrees is twelve o'clock. Progress 50 sweeps 180 degrees, and anything above
            // 100 is capped at a full 360. Zero or negative values draw only the track.
            canvas.drawArc(oval, -90, Math.min(shown, 100f) * 3.6f, false, progressPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the progress arc takes the alpha; the track keeps its styled colour.
        progressPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        progressPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
