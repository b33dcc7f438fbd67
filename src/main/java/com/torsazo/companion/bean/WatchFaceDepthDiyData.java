package com.torsazo.companion.bean;

/**
 * The depth DIY settings of one face, sent as JSON on /watchface/depth_diy_data_for_companion
 * and echoed by the watch on /watchface/depth_diy_data_for_wearwatchface. Colors are color
 * values, the rest indexes into the face's style tables; dialDrawable is the PNG of a custom dial.
 */
public class WatchFaceDepthDiyData {
    public String faceName;
    public int secondColor;
    public int defaultPicIndex;
    public String dialName;
    public byte[] dialDrawable;
    public int pointerColorIndex;
    public int pointerStyleIndex;
    public int keduStyle;
    public int kedu1Color;
    public int kedu2Color;
    public boolean showDayDate;
}
