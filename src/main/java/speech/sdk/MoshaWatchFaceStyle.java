/*
 * Supplies one concrete watch face style: the constructor switches on or off the feature flags
 * inherited from WatchFaceStyle, and each overridden getter returns an entry from the resource
 * tables declared below. Callers pick resources by index, so the nested tables must keep their
 * shapes aligned: the hour, minute and fov groups share one two-level layout, and the two label
 * tables share one row count with graduationDrawables. Getters hand back the field arrays
 * themselves, so a caller that writes into one changes it for every later caller. Apart from
 * getKeduStrings, no getter checks its index, and an index past a table's end throws
 * ArrayIndexOutOfBoundsException.
 */
package speech.sdk;

import android.content.res.Resources;

import com.torsazo.companion.R;

/**
 * 默认表盘风格渲染算法类
 * 实现了默认风格及数据UI要求的资源列表
 * 表盘管理模块需要用到的风格系列和数据列表
 */

public class MoshaWatchFaceStyle  extends WatchFaceStyle {

    /**
     * Only these flags are set here, so secondsEnabled keeps the boolean default false. Code such
     * as WatchFaceMessageReceiver reads these flags to decide which values from an incoming
     * customisation message are stored.
     */
    public MoshaWatchFaceStyle(String styleName){
        setStyleName(styleName);
        setMirrorEnabled(true);
        setDefaultPicEnabled(true);
        setSecondColorEnabled(false);
        setDateEnabled(false);
        setDialBgEnabled(false);
        setKeduVisible(false);
        setKeduStyleEnabled(true);
        setPointerColorEnabled(true);
        setPointerStyleEnabled(false);
        setTickEnabled(false);
        setWeekEnabled(true);
    }

    @Override
    public int[] getMainBackgrounds() {
        return mainBgs;
    }

    @Override
    public int[] getBackgroundDrawables(int index) {
        // Index 0 selects the five circle backgrounds and index 1 the single black one.
        return bgGroups[index];
    }

    @Override
    public int[] getPointerDrawables() {
        return pointerDrawables;
    }

    @Override
    public int[] getGraduationDrawables() {
        return graduationDrawables;
    }

    @Override
    public int[] getKeduDrawables(int kedu1Index) {
        // There are four style groups of two entries each, so kedu1Index must be 0 to 3.
        return keduDrawableGroups[kedu1Index];
    }

    @Override
    public int getKedu1Color(Resources res, int kedu1Index) {
        return res.getColor(kedu1Colors[kedu1Index]);
    }

    @Override
    public int getKedu2Color(Resources res, int kedu2Index) {
        return res.getColor(kedu2Colors[kedu2Index]);
    }

    @Override
    public int getKeduColorIndex(Resources res, int kedu1Color) {
        // Reverse lookup from a resolved color to its position. Each position is checked against
        // both tables, so a match in either kedu1Colors or kedu2Colors at position i yields i,
        // which is why both tables must keep the same length and order. For example, the resolved
        // color of kedu2_color_black returns 1. A color found in neither table returns 0, the same
        // result as a match at position 0.
        for (int i = 0; i < kedu1Colors.length; i++) {
            if (res.getColor(kedu1Colors[i]) == kedu1Color)  {
                return i;
            }

            if (res.getColor(kedu2Colors[i]) == kedu1Color){
                return i;
            }
        }
        return 0;
    }


    @Override
    public int[] getSecondsDrawables(int index) {
        return secondsGroups[index];
    }

    @Override
    public int[] getHandDrawables(int timeBgIndex, int graduationIndex) {
        // Takes the same position from all three hand tables. timeBgIndex 0 selects the thick sets
        // of five entries, and timeBgIndex 1 selects the thin sets of one entry, where
        // graduationIndex must be 0. For example, (0, 2) returns the third thick hour, minute and
        // fov drawables.
        return new int[]{hourGroups[timeBgIndex][graduationIndex], minuteGroups[timeBgIndex][graduationIndex], fovGroups[timeBgIndex][graduationIndex]};
    }

    @Override
    public int[] getKeduStrings(int graduationIndex, boolean isDateEnabled) {
        // Both label tables have three rows, one for each graduation drawable, and an index of 3
        // or more returns null instead of throwing. In each row, entry 0 is the major label and
        // entry 1 the minor one. isDateEnabled chooses the row's date or no-date variant, so (1,
        // false) gives keduLabelsNoDate2.
        if (graduationIndex < keduLabelGroups.length) {
            return new int[]{isDateEnabled ? keduLabelGroups[graduationIndex][0] : keduLabelsNoDateGroups[graduationIndex][0],
                    isDateEnabled ? keduLabelGroups[graduationIndex][1] : keduLabelsNoDateGroups[graduationIndex][1]};
        } else {
            return null;
        }

    }

    @Override
    public int getDateDrawable(){
        return dateDrawable;
    }

    @Override
    public int[] getWeekDrawables(int backgroundIndex, int pointState, int pointIndex){
        // Three separate lookups. weekBgs and weekScales both take backgroundIndex (0 or 1), and
        // weekPointerGroups takes pointState and then pointIndex. With backgroundIndex 0 the first
        // entry is emptyDrawable, the id 0, so no background resource is given. With pointState 1
        // there is a single thin pointer, so pointIndex must be 0.
        return new int[]{weekBgs[backgroundIndex], weekScales[backgroundIndex], weekPointerGroups[pointState][pointIndex]};
    }

    @Override
    public int getDateColor(Resources res) {
        return res.getColor(dateColor);
    }

    @Override
    public int getDateSize(Resources res) {
        return res.getDimensionPixelSize(dateSize);
    }

    @Override
    public String getDateFormat() {
        return dateFormat;
    }

    @Override
    public float[] getDateScales() {
        return dateScales;
    }

    @Override
    public int getPointerIndex(int colorIndex){
        // 0 maps to 0 and 1 maps to 1; every other value, negative ones included, falls back to 0.
        switch (colorIndex){
            case 0: return 0;
            case 1: return 1;
            default: return 0;
        }
    }

    /**
     * Declaration order matters here. Java runs field initializers in textual order before the
     * constructor body, so each group array, such as bgGroups, keduDrawableGroups or hourGroups,
     * must come after the arrays it lists, or it would hold null entries.
     */
    private int[] mainBgs = new int[]{
        R.drawable.tic_mosha_bg_black, R.drawable.tic_mosha_bg_white,
    };

    private int[] circleBgs = new int[]{
        R.drawable.circle_whilt_bg, R.drawable.circle_color_blue_bg, R.drawable.circle_color_green_bg,
        R.drawable.circle_black_bg, R.drawable.circle_color_yellow_bg,
    };

    private int[] blackCircleBg = new int[]{
            R.drawable.circle_black_bg,
    };

    private int[][] bgGroups = new int[][]{
       circleBgs, blackCircleBg
    };

    private int[] pointerDrawables = new int[]{
            R.drawable.style_pointer_triangle_selector,
            R.drawable.style_pointer_rectangle_selector
    };

    private int[] graduationDrawables = new int[]{
            R.drawable.style_graduation_classic_selector,
            R.drawable.style_graduation_roma_selector,
            R.drawable.style_graduation_straight_selector
    };

    private int[] keduStyle1Drawables = new int[]{
        R.drawable.circle_whilt_bg, R.drawable.circle_black_bg
    };

    private int[] keduStyle2Drawables = new int[]{
        R.drawable.circle_whilt_bg, R.drawable.circle_black_bg
    };

    private int[] keduStyle3Drawables = new int[]{
        R.drawable.circle_whilt_bg, R.drawable.circle_black_bg
    };

    private int[] keduStyle4Drawables = new int[]{
        R.drawable.circle_whilt_bg, R.drawable.circle_black_bg
    };

    /**
     * All four rows hold the same two drawables, so the style index does not change what
     * getKeduDrawables returns.
     */
    private int[][] keduDrawableGroups = new int[][]{
       keduStyle1Drawables, keduStyle2Drawables, keduStyle3Drawables, keduStyle4Drawables
    };

    private int[] kedu1Colors = new int[]{
            R.color.kedu1_color_white, R.color.kedu1_color_black,
    };

    private int[] kedu2Colors = new int[]{
            R.color.kedu2_color_white, R.color.kedu2_color_black,
    };

    private int[] secondsColors = new int[]{
            R.drawable.circle_seconds_color_1_bg, R.drawable.circle_seconds_color_2_bg,
            R.drawable.circle_seconds_color_3_bg, R.drawable.circle_seconds_color_4_bg,
            R.drawable.circle_seconds_color_5_bg, R.drawable.circle_seconds_color_6_bg,
            R.drawable.circle_seconds_color_7_bg, R.drawable.circle_seconds_color_8_bg,
            R.drawable.circle_seconds_color_9_bg, R.drawable.circle_seconds_color_10_bg
    };

    /**
     * There is a single group, so getSecondsDrawables accepts only index 0, which returns all ten
     * seconds drawables.
     */
    private int[][] secondsGroups = new int[][]{
            secondsColors
    };

    private int[] hourThickDrawables = new int[]{
            R.drawable.tic_mosha_hour_thick_white, R.drawable.tic_mosha_hour_thick_blue, R.drawable.tic_mosha_hour_thick_green,
            R.drawable.tic_mosha_hour_thick_black, R.drawable.tic_mosha_hour_thick_yellow
    };

    private int[] hourThinDrawables = new int[]{
            R.drawable.tic_mosha_hour_thin_black
    };

    /**
     * Row 0 holds five thick hands and row 1 a single thin hand. minuteGroups and fovGroups repeat
     * this shape and order, and getHandDrawables relies on that.
     */
    private int[][] hourGroups = new int[][]{
            hourThickDrawables, hourThinDrawables
    };

    private int[] minuteThickDrawables = new int[]{
            R.drawable.tic_mosha_minute_thick_white, R.drawable.tic_mosha_minute_thick_blue, R.drawable.tic_mosha_minute_thick_green,
            R.drawable.tic_mosha_minute_thick_black, R.drawable.tic_mosha_minute_thick_yellow
    };

    private int[] minuteThinDrawables = new int[]{
            R.drawable.tic_mosha_minute_thin_black
    };

    private int[][] minuteGroups = new int[][]{
            minuteThickDrawables,minuteThinDrawables
    };

    private int[] fovThickDrawables = new int[]{
            R.drawable.tic_mosha_fov_thick_white, R.drawable.tic_mosha_fov_thick_blue, R.drawable.tic_mosha_fov_thick_green,
            R.drawable.tic_mosha_fov_thick_black, R.drawable.tic_mosha_fov_thick_yellow
    };

    private int[] fovThinDrawables = new int[]{
            R.drawable.tic_mosha_fov_thin_black
    };

    private int[][] fovGroups = new int[][]{
            fovThickDrawables, fovThinDrawables
    };

    private int[] keduLabels1 = new int[]{
            R.string.tic_kedu_major_style1, R.string.tic_kedu_minor_style2
    };

    private int[] keduLabels2 = new int[]{
            R.string.tic_kedu_major_style2, R.string.tic_kedu_minor_style1
    };

    private int[] keduLabels3 = new int[]{
            R.string.tic_kedu_major_style3, R.string.tic_kedu_minor_style2
    };

    /**
     * Rows line up with keduLabelsNoDateGroups. getKeduStrings checks the index only against this
     * table, so the no-date table needs at least as many rows.
     */
    private int[][] keduLabelGroups = new int[][]{
            keduLabels1, keduLabels2, keduLabels3
    };

    private int[] keduLabelsNoDate1 = new int[]{
            R.string.tic_kedu_major_style1_no_date, R.string.tic_kedu_minor_style2
    };

    private int[] keduLabelsNoDate2 = new int[]{
            R.string.tic_kedu_major_style2_no_date, R.string.tic_kedu_minor_style1
    };

    private int[] keduLabelsNoDate3 = new int[]{
            R.string.tic_kedu_major_style3_no_date, R.string.tic_kedu_minor_style2
    };

    private int[][] keduLabelsNoDateGroups = new int[][]{
            keduLabelsNoDate1, keduLabelsNoDate2, keduLabelsNoDate3
    };

    private int dateDrawable = R.drawable.date;
    private int dateColor = R.color.mosha_date_color;
    private int dateSize = R.dimen.mosha_date_size;
    /**
     * In date-format pattern syntax, 'dd' is the zero-padded day of the month, such as 05.
     */
    private String dateFormat = "dd";
    private float[] dateScales = new float[]{0.872f, 0.5f};

    private int[] dateBgs = new int[]{
            R.drawable.tic_mosha_bg_white, R.drawable.tic_mosha_fov_thick_white, R.drawable.circle_whilt_bg
    };

    //week
    private int emptyDrawable = 0;
    private int weekBgDrawable = R.drawable.week_bg_white;
    /**
     * Position 0 is the id 0 from emptyDrawable, meaning no week background; position 1 is the
     * week background drawable.
     */
    private int[] weekBgs = new int[]{emptyDrawable, weekBgDrawable};

    private int weekScaleBlack = R.drawable.week_scale_black;
    private int weekScaleWhite = R.drawable.week_scale_white;
    private int weekScales[] = new int[]{weekScaleBlack, weekScaleWhite};

    private int[] weekPointerDrawables = new int[]{
            R.drawable.week_pointers_white, R.drawable.week_pointers_blue, R.drawable.week_pointers_green,
            R.drawable.week_pointers_black, R.drawable.week_pointers_yellow
    };

    private int[] weekPointerThin = new int[]{
            R.drawable.week_pointers_thin
    };

    /**
     * The outer index is pointState: 0 gives five pointer colors, and 1 gives the single thin
     * pointer.
     */
    private int[][] weekPointerGroups = new int[][]{
            weekPointerDrawables, weekPointerThin
    };
}
