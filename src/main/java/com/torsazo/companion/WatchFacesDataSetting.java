/*
 * Keeps the phone's record of the watch faces in one private SharedPreferences file, reached
 * through a shared instance from getInstance. Plain keys hold the current face, the digital face's
 * index, the third-party faces' info and two time-zone JSON strings. Depth DIY settings go under
 * per-face keys built by key, so each face's values are kept apart. Every setter writes with
 * apply, which updates the in-memory values at once and saves them in the background, so a getter
 * called right after sees the new value. Getters return null, "" or the caller's default when
 * nothing is stored.
 */
package com.torsazo.companion;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the phone knows of the watch faces, in the "watchface" preferences: the watch's current
 * face, the third-party faces it reports, the time-zone faces' data, and per depth DIY face
 * (keyed by its package/class name) the settings last confirmed by the watch.
 */
public class WatchFacesDataSetting {
    /**
     * Name of the preferences file on disk; renaming it would leave every stored value behind in
     * the old file.
     */
    private static final String PREFS = "watchface";
    private static final String KEY_CURRENT = "current_watchface";
    private static final String KEY_DIGITAL_INDEX = "digital_watchface_index";
    private static final String KEY_THIRD_FACES = "third_faces_info";
    private static final String KEY_TIMEZONE = "multiple_timezone_data";
    private static final String KEY_TIMEZONE2 = "multiple_timezone2_data";

    /**
     * Shared by all callers; it is read and replaced only inside the synchronized getInstance.
     */
    private static WatchFacesDataSetting instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private WatchFacesDataSetting(Context context) {
        // The application context is held rather than the caller's, so the shared instance never
        // keeps an Activity alive.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * One per application.
     */
    public static synchronized WatchFacesDataSetting getInstance(Context context) {
        // A new instance is built when none exists or when the caller's application context is a
        // different object from the held one; otherwise the same object comes back.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new WatchFacesDataSetting(context);
        }
        return instance;
    }

    public String getCurrentWFName() {
        // Returns null when no face has been stored, unlike getThirdFacesInfo, which returns "".
        return prefs.getString(KEY_CURRENT, null);
    }

    public void setCurrentWFName(String name) {
        prefs.edit().putString(KEY_CURRENT, name).apply();
    }

    public void setDigitalWFIndex(int index) {
        prefs.edit().putInt(KEY_DIGITAL_INDEX, index).apply();
    }

    public String getThirdFacesInfo() {
        // Returns "" rather than null when the watch has reported nothing, so callers can parse or
        // compare it without a null check.
        return prefs.getString(KEY_THIRD_FACES, "");
    }

    public void setThirdFacesInfo(String info) {
        prefs.edit().putString(KEY_THIRD_FACES, info).apply();
    }

    public void setMultipletimeZoneData(String json) {
        prefs.edit().putString(KEY_TIMEZONE, json).apply();
    }

    public void setMultipleTimeZone2Data(String json) {
        prefs.edit().putString(KEY_TIMEZONE2, json).apply();
    }

    /**
     * For example, face "com.a/.B" and item "bg1" give "depth_diy_com.a/.B_bg1". A null faceName
     * becomes the text "null" through string concatenation, so all such calls share the
     * "depth_diy_null_" keys.
     */
    private static String key(String faceName, String item) {
        return "depth_diy_" + faceName + "_" + item;
    }

    /**
     * Each call opens and applies its own editor, so several setters called in a row schedule one
     * write each.
     */
    private void putInt(String faceName, String item, int value) {
        prefs.edit().putInt(key(faceName, item), value).apply();
    }

    private int getInt(String faceName, String item, int defValue) {
        return prefs.getInt(key(faceName, item), defValue);
    }

    private void putString(String faceName, String item, String value) {
        prefs.edit().putString(key(faceName, item), value).apply();
    }

    private String getString(String faceName, String item) {
        return prefs.getString(key(faceName, item), "");
    }

    /**
     * Stored as a boolean directly, because the private helpers cover only int and String values.
     */
    public void setDepthDiyFaceShowDayDate(String faceName, boolean show) {
        prefs.edit().putBoolean(key(faceName, "show_day_date"), show).apply();
    }

    public boolean getDepthDiyFaceShowDayDate(String faceName, boolean defValue) {
        return prefs.getBoolean(key(faceName, "show_day_date"), defValue);
    }

    public void setDepthDiyFaceDefaultPicIndex(String faceName, int index) {
        putInt(faceName, "default_pic_index", index);
    }

    public int getDepthDiyFaceDefaultPicIndex(String faceName, int defValue) {
        return getInt(faceName, "default_pic_index", defValue);
    }

    public void setDepthDiyFaceKedu1Color(String faceName, int color) {
        putInt(faceName, "kedu1_color", color);
    }

    public int getDepthDiyFaceKedu1Color(String faceName, int defValue) {
        return getInt(faceName, "kedu1_color", defValue);
    }

    public void setDepthDiyFaceKedu2Color(String faceName, int color) {
        putInt(faceName, "kedu2_color", color);
    }

    public void setDepthDiyFaceKeduStyle(String faceName, int style) {
        putInt(faceName, "kedu_style", style);
    }

    public int getDepthDiyFaceKeduStyle(String faceName, int defValue) {
        return getInt(faceName, "kedu_style", defValue);
    }

    public void setDepthDiyFacePointerColorIndex(String faceName, int index) {
        putInt(faceName, "pointer_color_index", index);
    }

    public int getDepthDiyFacePointerColorIndex(String faceName, int defValue) {
        return getInt(faceName, "pointer_color_index", defValue);
    }

    public void setDepthDiyFacePointerStyle(String faceName, int style) {
        putInt(faceName, "pointer_style", style);
    }

    public int getDepthDiyFacePointerStyle(String faceName, int defValue) {
        return getInt(faceName, "pointer_style", defValue);
    }

    public void setDepthDiyFaceSecondColor(String faceName, int color) {
        putInt(faceName, "second_color", color);
    }

    public int getDepthDiyFaceSecondColor(String faceName, int defValue) {
        return getInt(faceName, "second_color", defValue);
    }

    /** The three last custom dial pictures, newest first, by file name. */
    public void setDepthDiyFaceBg1(String faceName, String fileName) {
        // Slots bg1, bg2 and bg3 are independent keys; moving a file name from one slot to the
        // next is the caller's job.
        putString(faceName, "bg1", fileName);
    }

    public String getDepthDiyFaceBg1(String faceName) {
        // Returns "" when that face has no picture stored in this slot.
        return getString(faceName, "bg1");
    }

    public void setDepthDiyFaceBg2(String faceName, String fileName) {
        putString(faceName, "bg2", fileName);
    }

    public String getDepthDiyFaceBg2(String faceName) {
        return getString(faceName, "bg2");
    }

    public void setDepthDiyFaceBg3(String faceName, String fileName) {
        putString(faceName, "bg3", fileName);
    }

    public String getDepthDiyFaceBg3(String faceName) {
        return getString(faceName, "bg3");
    }

    /** The custom dial picture in use, "" when a default picture is. */
    public void setDepthDiyWatchFaceBg(String faceName, String fileName) {
        // The "dial_bg" key is separate from bg1 to bg3, so clearing it to "" leaves the three
        // recent pictures stored.
        putString(faceName, "dial_bg", fileName);
    }

    public String getDepthDiyWatchFaceBg(String faceName) {
        return getString(faceName, "dial_bg");
    }
}
