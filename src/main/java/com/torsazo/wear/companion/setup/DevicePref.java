/*
 * Stores the paired watch's name and address in a private SharedPreferences file and rebuilds a
 * BluetoothDevice from the saved address.
 */
package com.torsazo.wear.companion.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class DevicePref {
    private static final String PREF_NAME = "pair_device";

    private static final String KEY_NAME = "name";
    private static final String KEY_ADDR = "addr";

    private static final String DEF_EMPTY = "";

    private final Context mContext;
    /**
     * Created lazily by getPref and reused for every later call.
     */
    private SharedPreferences mPref = null;

    public DevicePref(Context context) {
        mContext = context;
        getPref();
    }

    private final SharedPreferences getPref() {
        if (mPref == null) {
            mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        return mPref;
    }

    public void saveDevice(BluetoothDevice device) {
        SharedPreferences.Editor editor = getPref().edit();
        // A null device name is stored as the empty string, so later reads never see null.
        editor.putString(KEY_NAME, device.getName() == null ? DEF_EMPTY : device.getName());
        editor.putString(KEY_ADDR, device.getAddress());
        // apply writes to disk in the background, without blocking the caller.
        editor.apply();
    }

    public String getAddress() {
        // Returns the empty string when no device has been saved.
        return getPref().getString(KEY_ADDR, DEF_EMPTY);
    }

    public BluetoothDevice getDevice() {
        // Returns null when no address is saved, instead of asking the adapter for an empty
        // address.
        if (TextUtils.isEmpty(getAddress())) return null;
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getAddress());
    }
}
