package com.torsazo.wear.watchface;

import android.content.Intent;

/**
 * The phone-side configuration screen of a watch face is found by the action the face declares,
 * in the companion configuration category.
 */
public class WatchFaceCompanionConfigUtil {
    public static final String CATEGORY_COMPANION_CONFIGURATION =
            "com.google.android.wearable.watchface.category.COMPANION_CONFIGURATION";

    public static Intent buildLaunchCompanionConfigActivityIntent(String configAction) {
        Intent intent = new Intent(configAction);
        intent.addCategory(CATEGORY_COMPANION_CONFIGURATION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
