package com.torsazo.wear.info;

import android.content.Context;
import android.location.Location;

import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.wear.location.FusedLocationInfo;

import speech.sdk.LocationServiceStub;

/**
 * The watch's information as this device keeps it: the watch's device id and the last location
 * the location service stored.
 */
public class SharedWearInfoHelper {
    private static SharedWearInfoHelper instance;
    private final Context context;

    private SharedWearInfoHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized SharedWearInfoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SharedWearInfoHelper(context);
        }
        return instance;
    }

    public static String getWearDeviceId(Context context) {
        return CompanionSetting.getWearDeviceId(context);
    }

    /** The last stored location, or null when none was stored yet. */
    public Location getLastLocation() {
        FusedLocationInfo info = LocationServiceStub.loadLastInfo(context);
        if (info.getLatitude() == 0 && info.getLongitude() == 0) {
            return null;
        }
        return LocationServiceStub.toLocation(info);
    }
}
