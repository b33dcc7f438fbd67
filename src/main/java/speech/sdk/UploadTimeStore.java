package speech.sdk;

import android.content.Context;

/**
 * How far the step and heart-rate uploads to Google Fit have got, in the "health_pre_name"
 * preferences under the keys that GoogleFitHelper2 reads.
 */
public class UploadTimeStore {
    public static void setStepUploadTime(Context context, long value) {
        SharedPrefs.putLongPreference(context, "health_pre_name", "step_upload_time", value);
    }

    public static void setBpmUploadTime(Context context, long value) {
        SharedPrefs.putLongPreference(context, "health_pre_name", "bpm_upload_time", value);
    }
}
