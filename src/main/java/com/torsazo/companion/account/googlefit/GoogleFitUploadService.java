/*
 * Handles each queued intent on the IntentService worker thread: it passes a newly constructed
 * FitRecord to GoogleFitUploader, then flushes the uploader with the application context.
 */
package com.torsazo.companion.account.googlefit;

import android.app.IntentService;
import android.content.Intent;

import mms.GoogleFitUploader;

public class GoogleFitUploadService extends IntentService {

  public GoogleFitUploadService(String name) {
    super(name);
  }

  public GoogleFitUploadService() {
    super(GoogleFitUploadService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    GoogleFitUploader.upload(new FitRecord());
    GoogleFitUploader.flush(getApplicationContext());
  }
}
