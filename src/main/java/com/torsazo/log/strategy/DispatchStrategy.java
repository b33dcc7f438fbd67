/*
 * Base for upload strategies: each subclass turns a map of string parameters into a
 * BatchPayloadWriter, and isEnable reports whether a network is available.
 */
package com.torsazo.log.strategy;

import android.Manifest;
import android.content.Context;
import android.support.annotation.RequiresPermission;

import java.io.IOException;
import java.util.Map;

import speech.sdk.NetworkUtils;

public abstract class DispatchStrategy {
    protected Context mContext;
    /**
     * Keys for the createBatchWriter map; TorsazoDispatchStrategy reads PARAM_KEY_RETRY_TIMES.
     */
    public static final String PARAM_KEY_TOTAL_LINES = "totalLines";
    public static final String PARAM_KEY_RETRY_TIMES = "retryTimes";

    public DispatchStrategy(Context context) {
        mContext = context;
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public boolean isEnable() {
        return NetworkUtils.isNetworkAvailable(mContext);
    }

    public abstract BatchPayloadWriter createBatchWriter(Map<String, String> params) throws
            IOException;
}
