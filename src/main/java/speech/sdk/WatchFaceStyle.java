/*
 * Base type for a watch face style. It holds feature flags, set through the setters and read by
 * code such as WatchFaceMessageReceiver to decide which customisation values apply, along with a
 * family of resource lookups. In this base every lookup returns null, 0 or false, so a subclass
 * such as MoshaWatchFaceStyle overrides the ones it supports and inherits these defaults for the
 * rest. Every flag starts as false until a subclass constructor sets it.
 */
package speech.sdk;

import android.content.res.Resources;

/**
 * 表盘风格数据管理类
 * 管理控制表针、刻度、颜色，及UI选择器用到的Drawable资源列表
 */

public class WatchFaceStyle {

    private String styleName;
    private boolean mirrorEnabled;
    /**
     * Read and written through getKeduVisible and setKeduVisible.
     */
    private boolean kedu1Visible;
    private boolean keduStyleEnabled;
    private boolean pointerColorEnabled;
    private boolean pointerStyleEnabled;
    private boolean defaultPicEnabled;
    private boolean secondColorEnabled;
    private boolean dateEnabled;
    private boolean dialBgEnabled;
    private boolean tickEnabled;
    private boolean weekEnabled;
    /**
     * Set only through setSecondsEnabled. MoshaWatchFaceStyle does not call that method, so for
     * that style this flag stays false.
     */
    private boolean secondsEnabled;

    /**
     * 设置表盘风格名称
     */
    public void setStyleName(String name) {
        styleName = name;
    }

    /**
     * 是否支持背景桶
     */
    public boolean getDialBgEnabled() {
        return dialBgEnabled;
    }

    public void setDialBgEnabled(boolean enable) {
        dialBgEnabled = enable;
    }

    /**
     * 是否支持经典共底色选择
     */
    public boolean getDefaultPicEnabled() {
        return defaultPicEnabled;
    }

    public void setDefaultPicEnabled(boolean enable) {
        defaultPicEnabled = enable;
    }

    /**
     * 是否支持辅色桶
     */
    public boolean getSecondColorEnabled() {
        return secondColorEnabled;
    }

    public void setSecondColorEnabled(boolean enable) {
        secondColorEnabled = enable;
    }

    /**
     * 是否支持日期开关
     */
    public boolean getDateEnabled() {
        return dateEnabled;
    }

    public void setDateEnabled(boolean enable) {
        dateEnabled = enable;
    }

    public boolean getKeduVisible() {
        return kedu1Visible;
    }

    public void setKeduVisible(boolean visable) {
        kedu1Visible = visable;
    }

    public boolean getKeduStyleEnabled() {
        return keduStyleEnabled;
    }

    public void setKeduStyleEnabled(boolean enable) {
        keduStyleEnabled = enable;
    }

    /**
     * 是否支持表针颜色
     */
    public boolean getPointerColorEnabled() {
        return pointerColorEnabled;
    }

    public void setPointerColorEnabled(boolean enable) {
        pointerColorEnabled = enable;
    }

    /**
     * 是否支持表针风格
     */
    public boolean getPointerStyleEnabled() {
        return pointerStyleEnabled;
    }

    public void setPointerStyleEnabled(boolean enable) {
        pointerStyleEnabled = enable;
    }

    public boolean getMirrorEnabled() {
        return mirrorEnabled;
    }

    public void setMirrorEnabled(boolean enable){
        mirrorEnabled = enable;
    }

    public boolean getTickEnabled() {
        return tickEnabled;
    }

    public void setTickEnabled(boolean enable) {
        tickEnabled = enable;
    }

    public boolean getWeekEnabled() {
        return weekEnabled;
    }

    public void setSecondsEnabled(boolean enable){
        secondsEnabled = enable;
    }

    public void setWeekEnabled(boolean enable) {
        weekEnabled = enable;
    }

    public boolean getSecondsEnabled(){
        return secondsEnabled;
    }

    /**
     * Default for styles with no main backgrounds. Overrides return resource ids, and the
     * receiver's dial branch checks their count before applying a default picture index.
     */
    public int[] getMainBackgrounds() {
        return null;
    }

    public int[] getBackgroundDrawables(int index) {
        return null;
    }

    public int[] getPointerDrawables() {
        return null;
    }

    public int[] getGraduationDrawables() {
        return null;
    }

    public int[] getHandDrawables(int timeBgIndex, int graduationIndex) {
        return null;
    }

    public int[] getKeduDrawables(int kedu1Index) {
        return null;
    }

    /**
     * The color getters default to 0, which as a packed color int is fully transparent black.
     */
    public int getKedu1Color(Resources res, int kedu1Index) {
        return 0;
    }

    public int getKedu2Color(Resources res, int kedu2Index) {
        return 0;
    }

    public int getKeduColorIndex(Resources res, int kedu1Color) {
        return 0;
    }

    public int[] getKeduStrings(int graduationIndex, boolean isDateEnabled) {
        return null;
    }

    public int[] getSecondsDrawables(int index) {
        return null;
    }

    /**
     * MoshaWatchFaceStyle does not override this, so for that style the index is always 0.
     */
    public int getSecondsColorIndex(Resources res, int color) {
        return 0;
    }

    public int getDateDrawable() {
        return 0;
    }

    public int getDateColor(Resources res) {
        return 0;
    }

    public int getDateSize(Resources res) {
        return 0;
    }

    public String getDateFormat() {
        return null;
    }

    public float[] getDateScales(){
        return null;
    }

    public int[] getWeekDrawables(int backgroundIndex, int pointState, int pointIndex){
        return null;
    }

    public int getPointerIndex(int colorIndex){
        return 0;
    }

    /**
     * These index getters, the kedu label getters and the picture-based kedu color getters default
     * to 0 or false. MoshaWatchFaceStyle overrides none of them.
     */
    public int getKeduIndex(int styleIndex){return 0;}

    public int getSecondsIndex(int styleIndex){return 0;}

    public int getWeekIndex(int styleIndex){return 0;}

    public int getKeduLabelColor(Resources res,int kedu1Index, int kedu2Index){
        return 0;
    }
    public int getKeduLabelSize(Resources res,int kedu1Index, int kedu2Index){
        return 0;
    }
    /**
     * Whether the graduation color follows the chosen default picture.
     */
    public boolean getPicKeduColorEnabled() {
        return false;
    }
    /**
     * Pairs with getPicKeduColorEnabled; here every picture index maps to kedu color index 0.
     */
    public int getKeduColorIndexForPic(int picIndex) {
        return 0;
    }

}
