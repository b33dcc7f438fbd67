/*
 * Holds the app key and builds the feedback parameters and the launcher intent that App gives to
 * AppInitializer for notifications.
 */
package com.torsazo.companion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import speech.sdk.FeedbackParams;

public class AppConfig {
    public static final String APP_KEY = "com.torsazo.companion";

    /**
     * Evaluated once when the class loads. It is the log folder under external storage if storage
     * is mounted at that moment, otherwise null, which getFeedbackPram passes on unchanged.
     */
    public static String LOG_DIR = Environment.getExternalStorageState().equals(
            Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/companion/log" : null;
    private static final String LOG_SUFFIX = "_log_";

    /**
     * Each call builds new params from the package name, log folder and suffix, and both send
     * callbacks are empty.
     */
    public static FeedbackParams getFeedbackPram(Context context) {
        return new FeedbackParams(context.getPackageName(), LOG_DIR,
                LOG_SUFFIX, "Ticwatch", new FeedbackParams.Callback() {
            @Override
            public void onFeedbackSendSuccess(Bundle bundle) {
            }

            @Override
            public void onFeedbackSendFailed(Bundle bundle) {
            }
        });
    }

    public static Intent getNotificationIntent(Context context) {
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setClass(context, StartEntry.class);
        // NEW_TASK allows the start from a non-activity context, and RESET_TASK_IF_NEEDED brings
        // the app's task forward the way a launcher tap does.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return notificationIntent;
    }
}
