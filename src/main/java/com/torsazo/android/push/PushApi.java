/*
 * Declares push registration, which returns a pending status, and the kinds of device it tells
 * apart.
 */
package com.torsazo.android.push;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.push.internal.PushConfig;

public interface PushApi {
    enum DeviceType {
        WATCH_ANDROID,
        PHONE_ANDROID,
        WATCH_IOS,
        UNKNOWN;

        /**
         * WATCH_IOS counts as a watch but not as Android. UNKNOWN is neither.
         */
        public boolean isWatchDevice() {
            return this == WATCH_ANDROID || this == WATCH_IOS;
        }

        public boolean isAndroidDevice() {
            return this == PHONE_ANDROID || this == WATCH_ANDROID;
        }

    }

    PendingResult<Status> register(TorsazoApiClient client, PushConfig pushConfig);
}
