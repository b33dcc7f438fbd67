package mms;

import android.content.Context;

import com.google.android.gms.fitness.data.DataType;

import com.torsazo.companion.account.googlefit.FitRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import speech.sdk.GoogleFitHelper;
import speech.sdk.Logger;

/**
 * Hands the watch's health records to Google Fit. upload keeps a record until the next flush;
 * flush, when Fit is bound, sends the steps (with distance and calories) and heart rates stored on
 * the phone since the last point Fit holds. Not bound, nothing is sent and the records wait.
 */
public class GoogleFitUploader {
    private static final List<FitRecord> pending = new ArrayList<>();

    public static synchronized void upload(FitRecord record) {
        pending.add(record);
    }

    public static void flush(Context context) {
        if (!GoogleFitManager.getInstance(context).isAuthorized()) {
            Logger.debug("GoogleFitUploader", "google fit not bound, " + pending.size() + " records wait");
            return;
        }
        synchronized (GoogleFitUploader.class) {
            pending.clear();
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
