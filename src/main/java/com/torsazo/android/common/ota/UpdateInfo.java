package com.torsazo.android.common.ota;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An update the server offers: where to download it, its MD5 and its version number.
 */
public class UpdateInfo {
    public String url;
    public String md5;
    public long number;

    public static UpdateInfo parseFromJSONObject(JSONObject json) throws JSONException {
        UpdateInfo info = new UpdateInfo();
        info.url = json.optString("url");
        info.md5 = json.optString("md5");
        info.number = json.optLong("number");
        return info;
    }

    @Override
    public String toString() {
        return "UpdateInfo{url=" + url + ", md5=" + md5 + ", number=" + number + "}";
    }
}
