/*
 * Static shortcuts that look up the AppInitializer for the global app context on every call and
 * forward to it.
 */
package com.torsazo.companion;

import speech.sdk.AppContext;

public class CompanionApplication {
    static boolean isTriggeringNService() {
        return getInstance().isTriggeringNService();
    }

    public static AppInitializer getInstance() {
        return AppInitializer.getInstance(AppContext.getContext());
    }

    public static String getAppkey() {
        return getInstance().getAppkey();
    }
}
