/*
 * enqueueWork passes the intent to JobIntentService under a fixed job id. onHandleWork then runs
 * on a background thread and flushes the uploader, without reading anything from the intent.
 */
package com.torsazo.companion.health.thirdparty.googlefit;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import mms.GoogleFitUploader;

/**
 * Uploads the phone's health data to Google Fit off the main thread.
 */
public class GoogleFiltJobIntentService extends JobIntentService {
    /**
     * JobIntentService needs the same id for every enqueue of this class; a different id per call
     * would be treated as a different job.
     */
    private static final int JOB_ID = 0x6f17;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GoogleFiltJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        GoogleFitUploader.flush(getApplicationContext());
    }
}
