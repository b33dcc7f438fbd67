/*
 * Renders a custom watch face as a view: a dial cropped to an oval, hour, minute and second hands
 * drawn as rotated drawables or as icon-font glyphs, and an optional date, day-of-week hand,
 * battery badge and digital time. updateTime turns the calendar into fractional hand positions and
 * sets needsRedraw, and onDraw reads them, resetting drawable bounds only on the passes where that
 * flag was set. While attached, a broadcast receiver refreshes the time on the minute, time and
 * time-zone change actions. A handler loop refreshes it every second, but only while attached, not
 * ambient and with secondText non-null. Setters store state, mark the view for redraw and
 * invalidate it.
 */
package com.torsazo.watch.apps.watchface.depthdiy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.torsazo.companion.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import speech.sdk.Logger2;

public class WatchDepthDiyView extends View {

    /**
     * When true the second hand is not drawn and the per-second tick loop does not run.
     */
    private boolean ambient = false;

    /**
     * Tells onDraw to recompute drawable bounds on its next pass; updateTime, every setter and
     * onSizeChanged set it, and onDraw clears it.
     */
    private boolean needsRedraw;

    private float secondValue;

    private int dialBackgroundColor = Color.parseColor("#FF1a1a1a");
    private int hourColor = Color.parseColor("#FFFFFF");
    private int minuteColor = Color.parseColor("#FFFFFF");
    private int secondColor = Color.parseColor("#FFFFFF");
    private int topTextColor = Color.parseColor("#FFFFFF"); //纯文字表盘结
    private int bottomTextColor = Color.parseColor("#FFFFFF");
    private String topText; //纯文字表盘结
    private String bottomText; //纯文字表盘结

    private Drawable dialDrawable;
    private Drawable fovDrawable;
    private Drawable hourDrawable;
    private Drawable minuteDrawable;
    private Drawable secondDrawable;

    /**
     * When non-null it is painted in place of dialDrawable, and onDraw then skips the top and
     * bottom text, the battery badge and the digital time.
     */
    private Drawable dialOverride;

    private float hourFraction;
    private float minuteFraction;

    private String hourText;
    private String minuteText;
    private String secondText;

    /**
     * data
     */
    private String timeZoneId;
    private Calendar calendar;
    private CharSequence dateFormat = "dd";
    private CharSequence timeText;

    /**
     * Reference dial size in pixels, taken from a dimension resource; onMeasure scales from it and
     * the fallback background circle uses it directly.
     */
    private int baseSize;
    private int measuredBaseSize;
    private int dialSize;
    private float dateXRatio;
    private float dateYRatio = 0f;
    private int dateColor = Color.parseColor("#2c2c2b");
    private int dateTextSize = 20;
    private Typeface dateTypeface;
    private Typeface iconTypeface;

    private Drawable dateBgDrawable;
    private Drawable extraDrawable1;
    private Drawable extraDrawable2;
    private Drawable extraDrawable3;

    /**
     * Created on the constructing thread, so the broadcast receiver's onReceive runs on that
     * thread's looper.
     */
    private final Handler receiverHandler = new Handler();
    private boolean receiverRegistered;

    /**
     * paint
     */
    private Paint paint;
    private Paint strokePaint;
    private Paint datePaint;
    private Paint clockTextPaint;
    private Context context;


    /**
     * Cached oval mask matching the current view size; onDraw rebuilds it when the size changes.
     */
    private Bitmap mMaskBitmap;
    private Paint mMaskPaint;
    private Xfermode mXfermode;
    private Drawable batteryDrawable;
    /**
     * Index 0 and 1 of this table are the only choices setBatteryImage accepts.
     */
    private static final int[] batteryImageIds = {
            R.drawable.my_photo_battery_white,
            R.drawable.my_photo_battery_black};

    private boolean visible;

    /**
     * Day of week relative to Monday: Monday gives 0, Saturday 5 and Sunday -1, because Calendar
     * numbers Sunday as 1 and Monday as 2.
     */
    private float dayOfWeekIndex;
    private boolean showDayWeek;
    private boolean showBattery;

    public WatchDepthDiyView(Context context) {
        this(context, null);
    }

    public WatchDepthDiyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The fonts and the base size must be loaded before initPaints, since the hand paint takes its
     * typeface and text size from them.
     */
    public WatchDepthDiyView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/icomoon.ttf");
        dateTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/date.ttf");
        showDayWeek = false;
        baseSize = this.context.getResources().getDimensionPixelSize(R.dimen.diy_watch_view_width);
        measuredBaseSize = baseSize;
        dialSize = baseSize;
        initPaints();
    }

    /*---------------------------------------------------------------- calculate ---------------------------------------------------------------*/
    private void setTimeZone(String etTimeZoneId) {
        // A null id gives a calendar in the device's default zone; TimeZone maps an unknown id to
        // GMT.
        if (etTimeZoneId != null) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(etTimeZoneId));
        } else {
            calendar = Calendar.getInstance();
        }
    }

    private void getClockThemeResource() {
        if (ambient) {
        } else {
        }
    }

    /**
     * Reads the current time into the fields that onDraw uses to rotate the hands and draw the
     * date text.
     */
    private void updateTime() {
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        int digitalHour = calendar.get(Calendar.HOUR_OF_DAY);
        int digitalMinutes = calendar.get(Calendar.MINUTE);
        int digitalSeconds = calendar.get(Calendar.SECOND);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        timeText = DateFormat.format(dateFormat, calendar);
        secondValue = digitalSeconds;
        // Fractional positions make the hands sweep smoothly: at 14:30:30 minuteFraction is 30.5
        // and hourFraction is 14 + 30.5/60, about 14.508.
        minuteFraction = digitalMinutes + (digitalSeconds / 60.0f);
        hourFraction = digitalHour + (minuteFraction / 60.0f);
        needsRedraw = true;
        // Setting needsRedraw on every time update means drawable bounds are reset on the draw
        // that follows each tick.
        dayOfWeekIndex = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
    }
    /*------------------------------------------------------------------------------------------------------------------------------------------*/

    /**
     * Whether the timer updates the view.
     */
    private boolean isTicking() {
        // All three conditions must hold: not ambient, shown through resumeTicking, and attached
        // with the receiver registered.
        return !ambient && visible && receiverRegistered;
    }

    /**
     * Starts the periodic update of the timer.
     */
    private void startTicking() {
        // Does nothing unless isTicking holds, so resumeTicking on a detached or ambient view only
        // sets the visible flag.
        if (!isTicking()) {
            return;
        }
        getClockThemeResource();
        updateTime();
        if (secondText != null) {
            tickHandler.sendEmptyMessage(0);
        }
        postInvalidate();
        invalidate();
    }

    /**
     * Stops the periodic update of the timer unless it should still tick.
     */
    private void stopTicking() {
        // Pending ticks are cleared only once isTicking no longer holds.
        if (isTicking()) {
            return;
        }
        // Clears queued tick messages; a tick already running can still post one more, but that
        // tick returns early once the view is detached or ambient.
        tickHandler.removeMessages(0);
    }

    public void pauseTicking() {
        visible = false;
        stopTicking();
    }

    public void resumeTicking() {
        visible = true;
        startTicking();
    }

    /*---------------------------------------------------------------- init ---------------------------------------------------------------*/

    public void initPaints() {
        // A null timeZoneId gives a calendar in the default zone here.
        getClockThemeResource();
        setTimeZone(timeZoneId);
        //init date paint
        datePaint = new Paint();
        datePaint.setAntiAlias(true);
        datePaint.setColor(dateColor);
        datePaint.setTextSize(dateTextSize);
        datePaint.setTextAlign(Paint.Align.LEFT);
        datePaint.setTypeface(dateTypeface);
        datePaint.setFakeBoldText(true);
        //init hour minute second paint
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text size equals the dial size, so a single hand glyph from the icon font spans the
        // dial when drawn at the origin.
        paint.setTextSize(dialSize);
        paint.setTypeface(iconTypeface);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setDither(true);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setDither(true);

        clockTextPaint = new Paint();
        clockTextPaint.setAntiAlias(true);
        // Starting size only; onDraw sets this paint's size again from the canvas width before
        // each use.
        final float typefaceSize = 80.0f;
        clockTextPaint.setTextSize(typefaceSize);
        clockTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/mixolydiantitlingel.ttf"));
    }

    /**
     * Queued messages keep only the handler alive, and the handler reaches the view through a weak
     * reference, so a pending tick does not keep a discarded view reachable.
     */
    static class TickHandler extends Handler {

        WeakReference<WatchDepthDiyView> viewRef;

        TickHandler(WatchDepthDiyView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            WatchDepthDiyView view = viewRef.get();
            if (view != null) {
                if (msg.what == 0) {
                    view.tick();
                }
            }
            super.handleMessage(msg);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag guards against registering twice if the view is attached again without having
        // been detached.
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // Passing receiverHandler delivers the broadcasts on that handler's thread rather than
            // on the main thread by default.
            context.registerReceiver(timeZoneReceiver, filter, null, receiverHandler);
        }
        setTimeZone(timeZoneId);
        // Starts the per-second loop only for text second hands; a view with only a second-hand
        // drawable updates just on the receiver's broadcasts.
        if (secondText != null) {
            tickHandler.sendEmptyMessage(0);
        }
        // Runs after setTimeZone so that the first draw uses the rebuilt calendar.
        updateTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching a view that never registered has nothing to undo, so it returns without
        // touching the receiver.
        if (!receiverRegistered) {
            return;
        }
        context.unregisterReceiver(timeZoneReceiver);
        receiverRegistered = false;
        // Removing queued ticks stops the per-second loop; tick also returns early now that
        // receiverRegistered is false.
        tickHandler.removeMessages(0);
    }

    /**
     * Ticks use message code 0; both the handler and tick check that code.
     */
    private Handler tickHandler = new TickHandler(this);

    private final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a time-zone change carries a new zone id; the minute-tick and time-set actions
            // just refresh the current time.
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                String tz = intent.getStringExtra("time-zone");
                setTimeZone(tz);
            }
            // TIME_TICK arrives once a minute, so this is the only refresh a face without a text
            // second hand gets.
            updateTime();
            postInvalidate();
            if (Logger2.isDebugEnabled()) {
                Log.d("WatchDepthDiyView", "WatchDepthDiyView:" + intent.getAction());
            }
        }
    };

    /*---------------------------------------------------------------- init ---------------------------------------------------------------*/


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // bounds are recomputed in this pass if a redraw was requested
        boolean redraw = needsRedraw;
        // Clearing the flag before drawing means that a setter called during this pass schedules
        // another bounds update.
        if (redraw) {
            needsRedraw = false;
        }

        // The override dial takes precedence over the normal dial.
        Drawable dialToPaint = dialOverride;
        if (dialToPaint == null) {
            dialToPaint = dialDrawable;
        }

        // With a dial drawable the dial is cropped to an oval; without one a solid circle in
        // dialBackgroundColor is drawn instead.
        if (dialToPaint != null) {
            if (mMaskPaint == null) {
                mMaskPaint = new Paint();
                mMaskPaint.setFilterBitmap(false);
                mMaskPaint.setXfermode(mXfermode);
            }

            // An offscreen layer is needed so that the DST_IN mask trims only the dial pixels and
            // leaves what is already on the canvas untouched.
            int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(),
                    null, Canvas.ALL_SAVE_FLAG);

            // The dial is stretched to the full view size with no aspect correction.
            dialToPaint.setBounds(0, 0, getWidth(), getHeight());
            dialToPaint.draw(canvas);
            // The mask is built at the current view size and reused. It is rebuilt when null,
            // recycled or of a different size.
            if (mMaskBitmap == null || mMaskBitmap.isRecycled()
                    || mMaskBitmap.getWidth() != getWidth()
                    || mMaskBitmap.getHeight() != getHeight()) {
                mMaskBitmap = createMaskBitmap();
            }
            // With DST_IN, dial pixels are kept where the mask is opaque (inside the oval) and
            // cleared outside it.
            canvas.drawBitmap(mMaskBitmap, 0, 0, mMaskPaint);
            canvas.restoreToCount(sc);
        } else {
            paint.setColor(dialBackgroundColor);
            // The circle uses baseSize rather than the view size, so it is centred at baseSize/2
            // on both axes.
            canvas.drawCircle(baseSize / 2, baseSize / 2, baseSize / 2, paint);
        }

        // Width, height and the centre (clipX, clipY) set the pivot and scale of every rotated or
        // scaled layer below.
        int width = getRight() - getLeft();
        int height = getBottom() - getTop();
        int clipX = width / 2;
        int clipY = height / 2;

        boolean hasTransformedCanvas = false;
        // For a non-square view everything is shifted up by half the size difference: 400x440
        // gives a difference of 40 and a shift of -20 px, and the matching restore is at the end
        // of onDraw.
        int yTransform = Math.abs(width - height);
        if (yTransform > 0) {
            hasTransformedCanvas = true;
            canvas.save();
            float yOffet = -yTransform / 2f;
            canvas.translate(0, yOffet);
        }

        //hour minute second offset Y
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float textPaintHeight = fontMetrics.bottom - fontMetrics.top;
        // Puts the baseline so that the text box from top to bottom is centred on baseSize/2: the
        // box bottom goes at (baseSize + height)/2, and subtracting fontMetrics.bottom gives the
        // baseline.
        float paintDrawY = baseSize - ((baseSize - textPaintHeight) / 2) - fontMetrics.bottom; //底部对其,居中绘制
        // The text, battery and digital-time block runs only with no dial override; whether hour
        // content exists decides between the two layouts.
        if (dialOverride == null) {
            if (hasHourContent()) {
                if (topText != null) {
                    String topTextOut = topText;
                    paint.setColor(topTextColor);
                    // The value "none" draws an empty string instead of the glyph, which hides
                    // this layer.
                    if (!topText.equals("none")){
                        canvas.drawText(topTextOut, 0, paintDrawY, paint); //绘制纯文字字符
                    }else {
                        canvas.drawText("" , 0, paintDrawY, paint);
                    }
                    canvas.save();
                }
                if (bottomText != null) {
                    String bottomTextOut = bottomText;
                    paint.setColor(bottomTextColor);
                    if (!bottomText.equals("none")){
                        canvas.drawText(bottomTextOut, 0, paintDrawY, paint); //绘制纯文字字符
                    }else {
                        canvas.drawText("" , 0, paintDrawY, paint);
                    }
                    canvas.save();
                }
                // Battery coordinates use a 360-unit reference face scaled by the canvas width: a
                // 720 px canvas gives ratio 2, placing the icon's top-left corner at (290, 500).
                if(showBattery){
                    float ratio = canvas.getWidth() / 360f;
                    int leftX = 145;
                    int topY = 250;
                    if (batteryDrawable != null) {
                        // The icon takes half its intrinsic size in reference units, then is
                        // scaled by ratio.
                        batteryDrawable.setBounds((int) (leftX * ratio), (int) (topY * ratio),
                                (int) ((leftX + batteryDrawable.getIntrinsicWidth() / 2) * ratio),
                                (int) ((topY + batteryDrawable.getIntrinsicHeight() / 2) * ratio));
                        batteryDrawable.draw(canvas);
                    }
                    //burgur battery
                    clockTextPaint.setTextSize(ratio * 20);
                    clockTextPaint.setTextAlign(Paint.Align.LEFT);
                    clockTextPaint.setColor(hourColor);
                    // The percentage label is the fixed string "90%", drawn at (160, 265) in
                    // reference units.
                    canvas.drawText("90%", ratio * 160, ratio * 265, clockTextPaint);
                }
            } else {
                // With no hour drawable or usable hour text, a digital HH:MM readout is shown, but
                // only when showBattery is on.
                if(showBattery) {
                    float ratio = canvas.getWidth() / 360f; //获得实际宽度 比例计算
                    clockTextPaint.setTextSize(ratio * 80);
                    clockTextPaint.setColor(hourColor);
                    clockTextPaint.setTextAlign(Paint.Align.CENTER);
                    // The hour and minute are truncated from the fractional values, and formatHour
                    // applies the 12 or 24 hour setting.
                    canvas.drawText(formatHour(getContext(), (int) hourFraction) + ":"
                                    + twoDigits((int) minuteFraction),
                            canvas.getWidth() / 2, ratio * 188, clockTextPaint);

                    int leftX = 145;
                    int topY = 270;
                    if (batteryDrawable != null) {
                        batteryDrawable.setBounds((int) (leftX * ratio), (int) (topY * ratio),
                                (int) ((leftX + batteryDrawable.getIntrinsicWidth() / 2) * ratio),
                                (int) ((topY + batteryDrawable.getIntrinsicHeight() / 2) * ratio));
                        batteryDrawable.draw(canvas);
                    }

                    //burgur battery
                    clockTextPaint.setTextSize(ratio * 20);
                    clockTextPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText("90%", ratio * 160, ratio * 285, clockTextPaint);
                }
            }
        }

        // The date background, date text, the first two extra drawables and the day-of-week hand
        // are drawn only when showDayWeek is set.
        if(showDayWeek) {
            //Date background
            if (dateBgDrawable != null) {
                Drawable dateBgDrawableOut = dateBgDrawable;
                int dialWidth = dateBgDrawableOut.getIntrinsicWidth();
                int dialHeight = dateBgDrawableOut.getIntrinsicHeight();
                float xScale = ((float) width) / dialWidth;
                float yScale = ((float) height) / dialHeight;
                // Fits the drawable's intrinsic size into the view and keeps its aspect ratio: a
                // 200x200 image in a 400x440 view has scales 2 and 2.2, and the smaller, 2, is
                // used.
                float dialScale = Math.min(xScale, yScale);
                canvas.save();
                canvas.scale(dialScale, dialScale, clipX, clipY);
                // Bounds are centred on (clipX, clipY) at intrinsic size and reset only on redraw
                // passes; the scale around the same centre then enlarges the drawable in place.
                if (redraw) {
                    dateBgDrawableOut.setBounds(
                            clipX - dialWidth / 2,
                            clipY - dialHeight / 2,
                            clipX + dialWidth / 2,
                            clipY + dialHeight / 2);
                }
                dateBgDrawableOut.draw(canvas);
                canvas.restore();
            }

            //Date
            float dateTextDrawY = (int) (dateYRatio * width - dateTextSize);
            // A y ratio of exactly 0.5 switches to vertical centring with the date paint's
            // metrics, using the same formula as the hand glyphs.
            if (dateYRatio == 0.5f) {
                Paint.FontMetrics bottomFontMetrics = datePaint.getFontMetrics();
                float dateTextPaintHeight = bottomFontMetrics.bottom - bottomFontMetrics.top;
                dateTextDrawY = baseSize - ((baseSize - dateTextPaintHeight) / 2) - bottomFontMetrics.bottom; //居中绘制
            }
            // The x position follows the same rule as y: ratio times width minus the text size.
            float dateTextDrawX = (int) (dateXRatio * width - dateTextSize);
            datePaint.setColor(dateColor);
            datePaint.setTextSize(dateTextSize);
            // timeText is formatted with dateFormat, "dd" (day of month) by default, and is
            // upper-cased with English rules.
            canvas.drawText(timeText.toString().toUpperCase(Locale.ENGLISH), dateTextDrawX, dateTextDrawY, datePaint);
            if (extraDrawable1 != null) {
                Drawable dateBgDrawableOut = extraDrawable1;
                int dialWidth = dateBgDrawableOut.getIntrinsicWidth();
                int dialHeight = dateBgDrawableOut.getIntrinsicHeight();
                float xScale = ((float) width) / dialWidth;
                float yScale = ((float) height) / dialHeight;
                float dialScale = Math.min(xScale, yScale);
                canvas.save();
                canvas.scale(dialScale, dialScale, clipX, clipY);
                if (redraw) {
                    dateBgDrawableOut.setBounds(
                            clipX - dialWidth / 2,
                            clipY - dialHeight / 2,
                            clipX + dialWidth / 2,
                            clipY + dialHeight / 2);
                }
                dateBgDrawableOut.draw(canvas);
                canvas.restore();
            }
            if (extraDrawable2 != null) {
                Drawable dateBgDrawableOut = extraDrawable2;
                int dialWidth = dateBgDrawableOut.getIntrinsicWidth();
                int dialHeight = dateBgDrawableOut.getIntrinsicHeight();
                float xScale = ((float) width) / dialWidth;
                float yScale = ((float) height) / dialHeight;
                float dialScale = Math.min(xScale, yScale);
                canvas.save();
                canvas.scale(dialScale, dialScale, clipX, clipY);
                if (redraw) {
                    dateBgDrawableOut.setBounds(
                            clipX - dialWidth / 2,
                            clipY - dialHeight / 2,
                            clipX + dialWidth / 2,
                            clipY + dialHeight / 2);
                }
                dateBgDrawableOut.draw(canvas);
                canvas.restore();
            }

            // day of week hand
            canvas.save();
            // Moves the day-of-week hand's pivot down by 40% of the half height: with clipY 200
            // the shift is 80 px.
            int canvasTranY = (int) (clipY * 0.4);
            canvas.translate(0, canvasTranY);
            // Seven steps per turn: Monday is at 0°, Tuesday at about 51.4° and Sunday at about
            // -51.4°.
            float dayOfWeekDegrees = dayOfWeekIndex * 360f / 7f;
            canvas.rotate(dayOfWeekDegrees, clipX, clipY);

            if (extraDrawable3 != null) {
                Drawable dialOut = extraDrawable3;
                int dialWidth = dialOut.getIntrinsicWidth();
                int dialHeight = dialOut.getIntrinsicHeight();
                // Drawn at a fixed 30% of its intrinsic size rather than fitted to the view.
                float dialScale = 0.3f;
                canvas.scale(dialScale, dialScale, clipX, clipY);
                if (redraw) {
                    dialOut.setBounds(
                            clipX - dialWidth / 2,
                            clipY - dialHeight / 2,
                            clipX + dialWidth / 2,
                            clipY + dialHeight / 2);
                }
                dialOut.draw(canvas);
            }
            canvas.restore();
        }
        //Minute
        canvas.save();
        // 6° per minute: a minuteFraction of 30.5 gives 183°.
        float minuteRot = minuteFraction * 360f / 60.0f;
        canvas.rotate(minuteRot, clipX, clipY);
        if (minuteDrawable != null) {
            Drawable minuteOut = minuteDrawable;
            int dialWidth = minuteOut.getIntrinsicWidth();
            int dialHeight = minuteOut.getIntrinsicHeight();
            float xScale = ((float) width) / dialWidth;
            float yScale = ((float) height) / dialHeight;
            float dialScale = Math.min(xScale, yScale);
            canvas.save();
            canvas.scale(dialScale, dialScale, clipX, clipY);
            if (redraw) {
                minuteOut.setBounds(
                        clipX - dialWidth / 2,
                        clipY - dialHeight / 2,
                        clipX + dialWidth / 2,
                        clipY + dialHeight / 2);
            }
            minuteOut.draw(canvas);
            canvas.restore();
        } else {
            // A text hand is drawn only when no drawable is set and the text is not empty or
            // "none".
            if (!isEmptyText(minuteText)) {
                String minuteTextOut = minuteText;
                paint.setColor(minuteColor);
                canvas.drawText(minuteTextOut, 0, paintDrawY, paint); //底部对其,居中绘制
            }
        }
        canvas.restore();
        //Hour
        canvas.save();
        // 30° per hour; values past 12 rotate more than a full turn, so 14.508 gives about 435.2°,
        // the same position as 75.2°.
        float hourRot = (hourFraction * 360) / 12f;
        canvas.rotate(hourRot, clipX, clipY);
        if (hourDrawable != null) {
            Drawable hourOut = hourDrawable;
            int dialWidth = hourOut.getIntrinsicWidth();
            int dialHeight = hourOut.getIntrinsicHeight();
            float xScale = ((float) width) / dialWidth;
            float yScale = ((float) height) / dialHeight;
            float dialScale = Math.min(xScale, yScale);
            canvas.save();
            canvas.scale(dialScale, dialScale, clipX, clipY);
            if (redraw) {
                hourOut.setBounds(
                        clipX - dialWidth / 2,
                        clipY - dialHeight / 2,
                        clipX + dialWidth / 2,
                        clipY + dialHeight / 2);
            }
            hourOut.draw(canvas);
            canvas.restore();
        } else {
            if (!isEmptyText(hourText)) {
                String hourTextOut = hourText;
                paint.setColor(hourColor);
                canvas.drawText(hourTextOut, 0, paintDrawY, paint);
            }
        }
        canvas.restore();
        // The second hand is drawn only when not ambient.
        if (!ambient) {
            canvas.save();
            // 6° per whole second; secondValue holds no fraction, so the hand steps once a second.
            float secondsRot = secondValue * 360f / 60;
            canvas.rotate(secondsRot, clipX, clipY);
            if (secondDrawable != null) {
                Drawable secondOut = secondDrawable;
                int dialWidth = secondOut.getIntrinsicWidth();
                int dialHeight = secondOut.getIntrinsicHeight();
                float xScale = ((float) width) / dialWidth;
                float yScale = ((float) height) / dialHeight;
                float dialScale = Math.min(xScale, yScale);
                canvas.save();
                canvas.scale(dialScale, dialScale, clipX, clipY);
                if (redraw) {
                    secondOut.setBounds(
                            clipX - dialWidth / 2,
                            clipY - dialHeight / 2,
                            clipX + dialWidth / 2,
                            clipY + dialHeight / 2);
                }
                secondOut.draw(canvas);
                canvas.restore();
            } else {
                if (!isEmptyText(secondText)) {
                    String secondTextOut = secondText;
                    paint.setColor(secondColor);
                    canvas.drawText(secondTextOut, 0, paintDrawY, paint);
                }
            }
            canvas.restore();
        }

        // This overlay is drawn after the hands, so it covers them.
        if (fovDrawable != null) {
            Drawable fovOut = fovDrawable;
            int dialWidth = fovOut.getIntrinsicWidth();
            int dialHeight = fovOut.getIntrinsicHeight();
            float xScale = ((float) width) / dialWidth;
            float yScale = ((float) height) / dialHeight;
            float dialScale = Math.min(xScale, yScale);
            canvas.save();
            canvas.scale(dialScale, dialScale, clipX, clipY);
            if (redraw) {
                fovOut.setBounds(
                        clipX - dialWidth / 2,
                        clipY - dialHeight / 2,
                        clipX + dialWidth / 2,
                        clipY + dialHeight / 2);
            }
            fovOut.draw(canvas);
            canvas.restore();
        }

        // Undoes the vertical shift applied for non-square views.
        if (hasTransformedCanvas) {
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        float widthFactor = 1f;
        float heightFactor = 1f;
        // Shrinks only when a constraint is smaller than the base size: for a base of 400 and an
        // AT_MOST width of 300 the factor is 0.75, and the view is never enlarged.
        if (widthMode != MeasureSpec.UNSPECIFIED && widthSize < baseSize) {
            widthFactor = (float) widthSize / (float) baseSize;
        }
        if (heightMode != MeasureSpec.UNSPECIFIED
                && heightSize < measuredBaseSize) {
            heightFactor = (float) heightSize / (float) measuredBaseSize;
        }
        // The smaller factor scales both sides, which keeps the base proportions.
        float scale = Math.min(widthFactor, heightFactor);
        int measuredWidth = resolveSizeAndState(
                (int) (baseSize * scale), widthMeasureSpec, 0);
        int measuredHeight = resolveSizeAndState(
                (int) (measuredBaseSize * scale), heightMeasureSpec, 0);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // New view dimensions change the fitted scales and centres, so the bounds must be
        // recomputed.
        needsRedraw = true;
    }

    public void setAmbient(boolean ambient) {
        this.ambient = ambient;
        getClockThemeResource();
        updateTime();
        postInvalidate();

        // Restarts the per-second loop when leaving ambient; removing queued ticks first prevents
        // two tick chains running side by side.
        if (receiverRegistered && !this.ambient && secondText != null) {
            tickHandler.removeMessages(0);
            tickHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Called about once a second, tries to update the timer.
     */
    public void tick() {
        // Stopping here breaks the self-posting chain; the loop must be started again from
        // outside.
        if (!receiverRegistered || ambient || secondText == null) {
            return;
        }

        updateTime();
        invalidate();
        // Reposts itself so that the loop repeats about once a second.
        tickHandler.sendEmptyMessageDelayed(0, 1000);
    }

    public void setSecondColor(int color) {
        secondColor = color;
        needsRedraw = true;
        invalidate();
    }

    public void setHourColor(int color) {
        hourColor = color;
        needsRedraw = true;
        invalidate();
    }

    public void setMinuteColor(int color) {
        minuteColor = color;
        needsRedraw = true;
        invalidate();
    }

    public void setBatteryImage(int index) {
        // An out-of-range index falls back to the first image; no invalidate follows, so the new
        // image appears on the next draw.
        if (index < 0 || index > 1) {
            index = 0;
        }
        batteryDrawable = context.getResources().getDrawable(batteryImageIds[index]);
    }

    public void setTopText(String text, int color) {
        topText = text;
        // A color of 0 keeps the previous text color.
        if (color != 0){
            topTextColor = color;
        }
        needsRedraw = true;
        invalidate();
    }

    public void setBottomText(String text, int color) {
        bottomText = text;
        if (color != 0){
            bottomTextColor = color;
        }
        needsRedraw = true;
        invalidate();
    }

    public void setDialDrawable(Drawable dialDrawable) {
        this.dialDrawable = dialDrawable;
        // Setting a normal dial clears any override.
        dialOverride = null;
        needsRedraw = true;
        invalidate();
    }

    public void setHourDrawable(Drawable hourDrawable) {
        this.hourDrawable = hourDrawable;
        // A drawable hand takes precedence over a text hand, so the text is cleared; the minute
        // setter does the same.
        hourText = null;
        needsRedraw = true;
        invalidate();
    }

    public void setMinuteDrawable(Drawable minuteDrawable) {
        this.minuteDrawable = minuteDrawable;
        minuteText = null;
        needsRedraw = true;
        invalidate();
    }

    public void setFovDrawable(Drawable fovDrawable){
        this.fovDrawable = fovDrawable;
        needsRedraw = true;
        invalidate();
    }

    public void setSecondHand(Drawable secondHand) {
        secondDrawable = secondHand;
        needsRedraw = true;
        invalidate();
    }

    public void setSecondStrHand(String secondStrHand) {
        secondText = secondStrHand;
        needsRedraw = true;
        invalidate();
    }

    public void setHourStrHand(String hourStrHand) {
        hourText = hourStrHand;
        needsRedraw = true;
        invalidate();
    }

    public void setMinuteStrHand(String minuteStrHand) {
        minuteText = minuteStrHand;
        needsRedraw = true;
        invalidate();
    }

    public void setDateBgHand(Drawable drawable) {
        dateBgDrawable = drawable;
        needsRedraw = true;
        invalidate();
    }

    public void setExtraDrawables(int drawableId1,
                                  int drawableId2,
                                  int drawableId3) {
        // An id of 0 clears that slot; any other id is loaded from resources.
        if (drawableId1 == 0) {
            extraDrawable1 = null;
        } else {
            extraDrawable1 = getResources().getDrawable(drawableId1);
        }
        if (drawableId2 == 0) {
            extraDrawable2 = null;
        } else {
            extraDrawable2 = getResources().getDrawable(drawableId2);
        }
        if (drawableId3 == 0) {
            extraDrawable3 = null;
        } else {
            extraDrawable3 = getResources().getDrawable(drawableId3);
        }
        needsRedraw = true;
        invalidate();
    }

    public void setShowDayWeek(boolean showDayWeek) {
        this.showDayWeek = showDayWeek;
        invalidate();
    }

    public void setShowBattery(boolean showBattery) {
        this.showBattery = showBattery;
        invalidate();
    }


    public void setDateStyle(int color, int textSize, float[] pos, String format) {
        dateColor = color;
        dateTextSize = textSize;
        dateFormat = format;
        // pos must have at least two entries (x and y ratios); the new format is used from the
        // next updateTime call.
        dateXRatio = pos[0];
        dateYRatio = pos[1];
    }

    private boolean isEmptyText(String text) {
        // "none" counts as empty, matching how the top and bottom texts treat that value.
        return TextUtils.isEmpty(text)
                || "none".equals(text);
    }

    private boolean hasHourContent() {
        // Decides which layout onDraw uses: the text and battery layout when true, the digital
        // time otherwise.
        return !isEmptyText(hourText)
                || hourDrawable != null;
    }

    /**
     * Convert to double digit string
     */
    public static String twoDigits(int n) {
        // Pads one digit to two: 7 gives "07", 12 gives "12".
        return (n < 10) ? ("0" + n) : String.valueOf(n);
    }

    /*
     * To pretty print hour in 12 hour or 24 hour mode. Returns "HH"
     */
    public static String formatHour(Context context, int hour) {
        // In 12-hour mode hours past 12 drop by 12: 13 gives "01", while 12 and 0 stay "12" and
        // "00".
        return twoDigits((DateFormat.is24HourFormat(context) || (hour <= 12)) ? hour : hour - 12);
    }

    private Bitmap createMaskBitmap() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int targetWidth = getWidth();
        final int targetHeight = getHeight();
        // ARGB_8888 starts fully transparent, so only the oval drawn below becomes opaque.
        Bitmap target = Bitmap.createBitmap(
                targetWidth,
                targetHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(target);
        paint.setColor(Color.BLACK);
        // The oval fills the whole bitmap, so a square view gives a circle.
        canvas.drawOval(new RectF(0, 0, targetWidth, targetHeight), paint);
        return target;
    }

}
