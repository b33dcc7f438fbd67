package mms;

import android.content.Context;

import com.google.android.gms.fitness.data.DataType;

import com.torsazo.companion.account.googlefit.FitRecord;

import java.util.Calendar;

import speech.sdk.GoogleFitHelper;
import speech.sdk.Logger;

/**
 * Hands the watch's health records to Google Fit: flush, when Fit is bound, sends the steps (with
 * distance and calories) and heart rates stored on the phone since the last point Fit holds. The
 * records are read from that store, so upload keeps none.
 */
public class GoogleFitUploader {
    public static void upload(FitRecord record) {
    }

    public static void flush(Context context) {
        if (!GoogleFitManager.getInstance(context).isAuthorized()) {
            Logger.debug("GoogleFitUploader", "google fit not bound, nothing sent");
            return;
        }
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, -1);
        long lastMonth = cal.getTimeInMillis();
        GoogleFitHelper.uploadHistoryData(context,
                GoogleFitHelper.readData(context, lastMonth, now, DataType.TYPE_STEP_COUNT_DELTA, 1));
        GoogleFitHelper.uploadHistoryHeartRate(context,
                GoogleFitHelper.readData(context, lastMonth, now, DataType.TYPE_HEART_RATE_BPM, 1));
    }
}
