/*
 * Maps spoken setting and feature names to fixed internal keys, and falls back to the input itself
 * when no entry matches. Both maps are filled once in the static initializer, and only for the
 * "lite" product type. On any other type they stay empty and both lookups return their argument
 * unchanged.
 */
package speech.sdk;

import java.util.HashMap;

public class SemanticKeywordMap {
	/**
	 * Keys are the exact recognized strings and are case sensitive, so each spelling variant needs
	 * its own entry, as with "Wifi", "WIFI" and "wlan". Many keys share one value, so synonyms
	 * collapse into one internal key.
	 */
	private static final HashMap<String, String> keywordMap = new HashMap<String, String>();
	/**
	 * Holds a single entry, so mapWifiKeyword changes only the exact string "Wifi".
	 */
	private static final HashMap<String, String> wifiKeywordMap = new HashMap<String, String>();

    static {
        if (DeviceConfig.getProductType().equals("lite")) {
            wifiKeywordMap.put("Wifi", "无线网络");
        }

        // A key put twice, as "魔眼" and "设置" are here, keeps the later value; both repeats assign
        // the value already stored.
        if (DeviceConfig.getProductType().equals("lite")) {
            keywordMap.put("无线网络", "wifi");
            keywordMap.put("蓝牙", "bluetooth");
            keywordMap.put("定位服务", "location");
            keywordMap.put("行车记录", "automobile_recorder");
            keywordMap.put("魔眼", "magic_eye");
            keywordMap.put("设置", "settings");
            keywordMap.put("ADAS", "magic_eye");
            keywordMap.put("BLUETOOTH", "bluetooth");
            keywordMap.put("Wifi", "wifi");
            keywordMap.put("WIFI", "wifi");
            keywordMap.put("wlan", "wifi");
            keywordMap.put("FM", "fm");
            keywordMap.put("GPS", "location");
            keywordMap.put("CELLULAR", "cellular");
            keywordMap.put("3G", "cellular");
            keywordMap.put("GPRS", "cellular");
            keywordMap.put("EDGE", "cellular");
            keywordMap.put("4G", "cellular");
            keywordMap.put("HOTSPOT", "hotspot");
            keywordMap.put("手势控制", "gesture_control");
            keywordMap.put("手势唤起语音", "gesture_control");
            keywordMap.put("手势拍照", "gesture_photo");
            keywordMap.put("手势音乐", "gesture_music");
            keywordMap.put("手势切歌", "gesture_music");
            keywordMap.put("微光设置", "ambient_setting");
            keywordMap.put("魔眼", "magic_eye");
            keywordMap.put("音乐", "music");
            keywordMap.put("录像", "video");
            keywordMap.put("录音", "audio");
            keywordMap.put("相机", "camera");
            keywordMap.put("导航", "navigation");
            keywordMap.put("夜间模式", "night_mode");
            keywordMap.put("行车模式", "drive_mode");
            keywordMap.put("无线网卡", "wifi");
            keywordMap.put("无线", "wifi");
            keywordMap.put("无线热点", "wifi");
            keywordMap.put("无线网", "wifi");
            keywordMap.put("无线上网", "wifi");
            keywordMap.put("位置服务", "location");
            keywordMap.put("定位", "location");
            keywordMap.put("个人定位", "location");
            keywordMap.put("数据流量", "cellular");
            keywordMap.put("蜂窝流量", "cellular");
            keywordMap.put("流量", "cellular");
            keywordMap.put("移动网络", "cellular");
            keywordMap.put("热词唤醒", "hotword");
            keywordMap.put("热词", "hotword");
            keywordMap.put("语音唤醒", "hotword");
            keywordMap.put("省电模式", "power_saving_mode");
            keywordMap.put("低电模式", "power_saving_mode");
            keywordMap.put("微光模式", "ambient_mode");
            keywordMap.put("飞行模式", "airplane_mode");
            keywordMap.put("个人热点", "hotspot");
            keywordMap.put("热点", "hotspot");
            keywordMap.put("设置", "settings");
            keywordMap.put("配置", "settings");
            keywordMap.put("设定", "settings");
            keywordMap.put("系统设置", "settings");
            keywordMap.put("系统偏好", "settings");
            keywordMap.put("亮度", "brightness");
            keywordMap.put("屏幕", "brightness");
            keywordMap.put("屏幕亮度", "brightness");
            keywordMap.put("音量", "volume");
            keywordMap.put("声音", "volume");
            keywordMap.put("声音调", "volume");
            keywordMap.put("行车记录仪", "automobile_recorder");
            keywordMap.put("蓝牙配对", "bluetooth");
            keywordMap.put("前录", "front_camera");
            keywordMap.put("前置摄像头", "front_camera");
            keywordMap.put("前视画面", "front_camera");
            keywordMap.put("前摄像头", "front_camera");
            keywordMap.put("后置摄像头", "back_camera");
            keywordMap.put("后视画面", "back_camera");
            keywordMap.put("后录", "back_camera");
            keywordMap.put("后摄像头", "back_camera");
        }
    }

	public static String mapKeyword(String semanticItem) {
		// HashMap.get returns null for a missing key, which triggers the fallback. For example
		// "ADAS" gives "magic_eye", while "wifi" is not a key and comes back as "wifi". A null
		// argument also returns null.
		String ret = keywordMap.get(semanticItem);
		return ret != null ? ret : semanticItem;
	}

	public static String mapWifiKeyword(String item) {
		// Same fallback rule: "Wifi" maps to its stored value, and every other string, including
		// "WIFI", is returned as given.
		String ret = wifiKeywordMap.get(item);
		return ret != null ? ret : item;
	}
}
