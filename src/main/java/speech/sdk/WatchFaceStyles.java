/*
 * Fixed tables of ids for a photo watch face style, returned by the WatchFaceStyle overrides
 * below. Most tables are two-level: the first index picks a style row and the second picks an
 * entry in it. In the two-entry rows, index 0 holds the white-named id and index 1 the black-named
 * id. Getters index straight into the arrays, so an out-of-range index throws
 * ArrayIndexOutOfBoundsException. The colour getters resolve ids through Resources.getColor. The
 * constructor only sets the capability flags on the base style.
 */
package speech.sdk;

import android.content.res.Resources;

import com.torsazo.companion.R;

public class WatchFaceStyles extends WatchFaceStyle {

    //主背景
    private int[] photoBackgrounds = new int[]{
            R.drawable.my_photo_bg1,
            R.drawable.my_photo_bg2,
            R.drawable.my_photo_bg3,
            R.drawable.my_photo_bg4
    };
    //指针背景背景
    private int[] ringBgStyle1 = new int[]{
            R.drawable.circle_whilt_bg,
            R.drawable.circle_black_bg};
    /**
     * Styles 2 to 5 hold the same two ids as style 1, so every ring style yields the same
     * white/black pair.
     */
    private int[] ringBgStyle2 = new int[]{
            R.drawable.circle_whilt_bg,
            R.drawable.circle_black_bg};
    private int[] ringBgStyle3 = new int[]{
            R.drawable.circle_whilt_bg,
            R.drawable.circle_black_bg};
    private int[] ringBgStyle4 = new int[]{
            R.drawable.circle_whilt_bg,
            R.drawable.circle_black_bg};
    private int[] ringBgStyle5 = new int[]{
            R.drawable.circle_whilt_bg,
            R.drawable.circle_black_bg};
    /**
     * Indexed by style 0–4; getBackgroundDrawables returns the whole two-entry row.
     */
    private int[][] ringBackgrounds = {ringBgStyle1,
            ringBgStyle2,
            ringBgStyle3,
            ringBgStyle4,
            ringBgStyle5
    };

    /**
     * All five text colour rows are identical white/black pairs.
     */
    private int[] textColorStyle1 = new int[]{
            R.color.kedu1_color_white,
            R.color.kedu1_color_black
    };
    private int[] textColorStyle2 = new int[]{
            R.color.kedu1_color_white,
            R.color.kedu1_color_black
    };
    private int[] textColorStyle3 = new int[]{
            R.color.kedu1_color_white,
            R.color.kedu1_color_black
    };
    private int[] textColorStyle4 = new int[]{
            R.color.kedu1_color_white,
            R.color.kedu1_color_black
    };
    private int[] textColorStyle5 = new int[]{
            R.color.kedu1_color_white,
            R.color.kedu1_color_black
    };
    /**
     * Read by getKeduLabelSize as [keduLabelColor][theme]. The first index must be 0–4 and the
     * second 0–1.
     */
    private int[][] textColors = {textColorStyle1,textColorStyle2,textColorStyle3,textColorStyle4,textColorStyle5};

    //指针
    private int[] pointerStyles = new int[]{
            R.drawable.style_pointer_nomos_selector,
            R.drawable.style_pointer_hollow_selector,
            R.drawable.style_pointer_circle_selector,
            R.drawable.style_pointer_oblong_selector,
            R.drawable.style_pointer_number_selector
    };
    //刻度盘
    private int[] graduationStyles = new int[]{
            R.drawable.style_graduation_roma_selector,
            R.drawable.style_graduation_classic_selector,
            R.drawable.style_graduation_straight_selector,
            R.drawable.style_pointer_none_selector
    };
    //刻度盘背景
    private int[] dialBgStyle1 = new int[]{
            R.drawable.circle_whilt_bg,
            R.drawable.circle_black_bg};
    /**
     * Same white/black pair as the ring backgrounds. All five dial rows are identical.
     */
    private int[] dialBgStyle2 = new int[]{
            R.drawable.circle_whilt_bg,
            R.drawable.circle_black_bg};
    private int[] dialBgStyle3 = new int[]{
            R.drawable.circle_whilt_bg,
            R.drawable.circle_black_bg};
    private int[] dialBgStyle4 = new int[]{
            R.drawable.circle_whilt_bg,
            R.drawable.circle_black_bg};
    private int[] dialBgStyle5 = new int[]{
            R.drawable.circle_whilt_bg,
            R.drawable.circle_black_bg};
    /**
     * Read by getKeduDrawables. Valid style indexes are 0–4.
     */
    private int[][] dialBackgrounds = {
            dialBgStyle1,
            dialBgStyle2,
            dialBgStyle3,
            dialBgStyle4,
            dialBgStyle5
    };

    //刻度尺字体颜色
    private int[] kedu1Colors = new int[]{
            R.color.kedu1_color_white,
            R.color.kedu1_color_black
    };
    //刻度尺小刻度颜色
    private int[] kedu2Colors = new int[]{
            R.color.kedu2_color_white,
            R.color.kedu2_color_black
    };
    /**
     * Ten coloured ring ids, kept in the same order as secondColorResIds so that a colour index
     * chosen in one table matches the other.
     */
    private int[] secondRingDrawables = new int[]{
            R.drawable.circle_seconds_color_1_bg,
            R.drawable.circle_seconds_color_2_bg,
            R.drawable.circle_seconds_color_3_bg,
            R.drawable.circle_seconds_color_4_bg,
            R.drawable.circle_seconds_color_5_bg,
            R.drawable.circle_seconds_color_6_bg,
            R.drawable.circle_seconds_color_7_bg,
            R.drawable.circle_seconds_color_8_bg,
            R.drawable.circle_seconds_color_9_bg,
            R.drawable.circle_seconds_color_10_bg,
    };
    //二级刻度盘背景
    private int[][] secondRings = {secondRingDrawables};
    //二级刻度尺颜色
    private int[] secondColorResIds = new int[]{
            R.color.seconds_color_1,
            R.color.seconds_color_2,
            R.color.seconds_color_3,
            R.color.seconds_color_4,
            R.color.seconds_color_5,
            R.color.seconds_color_6,
            R.color.seconds_color_7,
            R.color.seconds_color_8,
            R.color.seconds_color_9,
            R.color.seconds_color_10,
    };
    /**
     * A single row of ten colours, so the first index passed to getKeduLabelColor must be 0 and
     * the second can range from 0 to 9.
     */
    private int[][] secondColors = {secondColorResIds};
    //刻度尺大小字体 以及 刻度
    private int[] dateMajor1 = new int[]{
            R.string.tic_kedu_major_style2,
            R.string.tic_kedu_minor_style1,
    };
    /**
     * Each date row is {major, minor}. Rows 1 and 2 share the same minor string and differ only in
     * the major one.
     */
    private int[] dateMajor2 = new int[]{
            R.string.tic_kedu_major_style1,
            R.string.tic_kedu_minor_style2,
    };
    private int[] dateMajor3 = new int[]{
            R.string.tic_kedu_major_style3,
            R.string.tic_kedu_minor_style2,
    };
    /**
     * The last row is the none option, with the same none string for both major and minor.
     */
    private int[] dateNone = new int[]{
            R.string.tic_none,
            R.string.tic_none
    };
    /**
     * Four rows, indexes 0–3. getKeduStrings reads this table when a date is shown.
     */
    private int[][] dateStrings = {dateMajor1, dateMajor2,dateMajor3,dateNone};

    /**
     * The no-date rows mirror dateStrings position by position. Only the major entry swaps to its
     * no_date variant, and minor entries match.
     */
    private int[] dateMajor1NoDate = new int[]{
            R.string.tic_kedu_major_style2_no_date,
            R.string.tic_kedu_minor_style1,
    };
    private int[] dateMajor2NoDate = new int[]{
            R.string.tic_kedu_major_style1_no_date,
            R.string.tic_kedu_minor_style2,
    };
    private int[] dateMajor3NoDate = new int[]{
            R.string.tic_kedu_major_style3_no_date,
            R.string.tic_kedu_minor_style2,
    };
    private int[] dateNoneNoDate = new int[]{
            R.string.tic_none,
            R.string.tic_none
    };
    /**
     * The row order must stay aligned with dateStrings, because getKeduStrings uses the same index
     * in both tables.
     */
    private int[][] dateStringsNoDate = {dateMajor1NoDate, dateMajor2NoDate,dateMajor3NoDate,dateNoneNoDate};

    //二级
    private int secondStyle1 = R.string.my_photo_second_style1;
    private int secondStyle2 = R.string.my_photo_second_style2;
    private int secondStyle3 = R.string.my_photo_second_style3;
    private int secondStyle4 = R.string.my_photo_second_style4;
    private int secondStyleNone = R.string.tic_none;
    /**
     * Five string ids; index 4 is the none entry.
     */
    private int[] secondStyles = new int[]{secondStyle1,
            secondStyle2,
            secondStyle3,
            secondStyle4,
            secondStyleNone
    };
    //hour
    private int hourStyle1 = R.string.my_photo_hour_style1;
    private int hourStyle2 = R.string.my_photo_hour_style2;
    private int hourStyle3 = R.string.my_photo_hour_style3;
    private int hourStyle4 = R.string.my_photo_hour_style4;
    private int hourStyleNone = R.string.tic_none;
    /**
     * Five entries, with the none entry at index 4, read by getSecondsIndex.
     */
    private int[] hourStyles = new int[]{hourStyle1,
            hourStyle2,
            hourStyle3,
            hourStyle4,
            hourStyleNone
    };
    //minute
    private int minuteStyle1 = R.string.my_photo_minute_style1;
    private int minuteStyle2 = R.string.my_photo_minute_style2;
    private int minuteStyle3 = R.string.my_photo_minute_style3;
    private int minuteStyle4 = R.string.my_photo_minute_style4;
    private int minuteStyleNone = R.string.tic_none;
    /**
     * Five entries, with the none entry at index 4, read by getWeekIndex.
     */
    private int[] minuteStyles = new int[]{minuteStyle1,
            minuteStyle2,
            minuteStyle3,
            minuteStyle4,
            minuteStyleNone
    };
    private int[] moshaDrawables = new int[]{
            R.drawable.tic_mosha_bg_white,
            R.drawable.tic_mosha_fov_thick_white,
            R.drawable.circle_whilt_bg
    };

    //所需参数配置
    public WatchFaceStyles(String name) {
        // Only flags are set here. The tables above are fixed at construction and are never
        // changed by the shown methods.
        setStyleName(name);
        //是否能镜像翻转
        setMirrorEnabled(false);
        //是否可以默认选中图片
        setDefaultPicEnabled(true);
        //二级刻度尺和二级刻度尺字体颜色是否关联
        setSecondColorEnabled(true);
        //刻度尺大小字体和刻度是否显示日期
        setDateEnabled(true);
        //刻度尺（背景色）是否关联表盘背景色
        setDialBgEnabled(true);
        //显示刻度尺
        setKeduVisible(true);
        //刻度尺大小字体和刻度是否包含样式
        setKeduStyleEnabled(true);
        //指针颜色是否随主色调变化
        setPointerColorEnabled(true);
        //指针是否包含样式
        setPointerStyleEnabled(true);
        //滴答声是否包含样式
        setTickEnabled(false);
        //运动时间是否显示
        setWeekEnabled(true);
        //表盘是否显示秒
        setSecondsEnabled(true);
    }

    @Override
    public int[] getMainBackgrounds() {
        // The field itself is returned, so a caller that writes into the array changes it for
        // every later call.
        return photoBackgrounds;
    }

    @Override
    public int[] getBackgroundDrawables(int backgroundsStyle) {
        // Returns the two-entry pair for one style. An index outside 0–4 throws.
        return ringBackgrounds[backgroundsStyle];
    }

    @Override
    public int getKeduLabelSize(Resources resources, int keduLabelColor, int theme) {
        // Despite the name, this returns a resolved colour value, not a size. For example, (1, 0)
        // looks up textColorStyle2[0], the white-named colour.
        return resources.getColor(textColors[keduLabelColor][theme]);
    }

    @Override
    public int[] getPointerDrawables() {
        return pointerStyles;
    }

    @Override
    public int[] getGraduationDrawables() {
        return graduationStyles;
    }

    @Override
    public int[] getKeduDrawables(int keduDrawable) {
        // Uses the dial table, not the ring table. The two happen to hold identical rows.
        return dialBackgrounds[keduDrawable];
    }

    @Override
    public int getKedu1Color(Resources resources, int theme) {
        // The theme must be 0 or 1.
        return resources.getColor(kedu1Colors[theme]);
    }

    @Override
    public int getKedu2Color(Resources resources, int theme) {
        return resources.getColor(kedu2Colors[theme]);
    }

    @Override
    public int getKeduColorIndex(Resources resources, int currentPointerColor) {
        // Each theme index is tried in order, first against its kedu1 colour and then its kedu2
        // colour. The first match wins. For example, a colour equal to the black-named kedu2 value
        // returns 1, unless it also equals a theme 0 colour.
        for (int i = 0; i < kedu1Colors.length; i++) {
            if (resources.getColor(kedu1Colors[i]) == currentPointerColor) {
                return i;
            }
            if (resources.getColor(kedu2Colors[i]) == currentPointerColor) {
                return i;
            }
        }
        // No match falls back to 0, which looks the same as a real match on theme 0.
        return 0;
    }

    @Override
    public int[] getSecondsDrawables(int secondsDrawable) {
        // secondRings has a single row, so only index 0 is valid.
        return secondRings[secondsDrawable];
    }

    @Override
    public int getKeduLabelColor(Resources resources, int secondsDrawable, int theme) {
        // The same ten colours are used whatever the seconds index; the second argument picks one
        // of them, 0–9.
        return resources.getColor(secondColors[secondsDrawable][theme]);
    }
    @Override
    public int getSecondsColorIndex(Resources resources, int currentPointerColor) {
        // Returns the position of the first of the ten colours equal to the current value,
        // matching secondRingDrawables' order.
        for (int i = 0; i < secondColorResIds.length; i++) {
            if (resources.getColor(secondColorResIds[i]) == currentPointerColor) {
                return i;
            }
        }
        // An unmatched colour returns 0, the same as a match on the first colour.
        return 0;
    }

    @Override
    public int getKeduIndex(int index) {
        // Returns a string id taken from secondStyles, not an index. Index 4 yields the none
        // string.
        return secondStyles[index];
    }

    @Override
    public int getSecondsIndex(int index) {
        // Reads the hour table, so the returned id is an hour style string.
        return hourStyles[index];
    }

    @Override
    public int getWeekIndex(int index) {
        // Reads the minute table, so the returned id is a minute style string.
        return minuteStyles[index];
    }

    @Override
    public int[] getKeduStrings(int keduStrings, boolean showDate) {

        // Only the upper bound is checked, so a negative index still throws. For example, (1,
        // false) gives {tic_kedu_major_style1_no_date, tic_kedu_minor_style2}.
        if(keduStrings < dateStrings.length){
            return new int[]{showDate?dateStrings[keduStrings][0]:dateStringsNoDate[keduStrings][0],showDate ?dateStrings[keduStrings][1]:dateStringsNoDate[keduStrings][1]};
        }else{
            // Indexes of 4 or more return null instead of throwing, so callers must handle null.
            return null;
        }
    }

    @Override
    public int getPointerIndex(int index) {
        // Indexes 0 and 1 map to themselves and every other value maps to 0, so the result is
        // always 0 or 1.
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return 0;
        }

    }
}
