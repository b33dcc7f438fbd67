package com.torsazo.log.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The header of a crash report: the app and device facts, one "key: value" line each, in the
 * order they were put.
 */
public class BasicInfo {
    private final Map<String, String> mInfo = new LinkedHashMap<>();

    public BasicInfo(Context context) {
        putInfo("Package", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            putInfo("Version", info.versionName + " (" + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        putInfo("Model", Build.MANUFACTURER + " " + Build.MODEL);
        putInfo("Android", Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
        putInfo("Build", Build.FINGERPRINT);
    }

    /** A key put again keeps its place and takes the new value. */
    public void putInfo(String key, String value) {
        mInfo.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mInfo.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        return sb.append('\n').toString();
    }
}
