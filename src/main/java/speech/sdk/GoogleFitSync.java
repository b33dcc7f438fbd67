/*
 * Static entry points that forward Google Fit connection, value saving and upload scheduling to
 * the shared GoogleFitManager. connectGoogleFit and saveFitValue pass the application context.
 * disconnectGoogleFit and the authorization check use the context they are given.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.torsazo.companion.WearableUiUtils;
import com.torsazo.companion.health.thirdparty.googlefit.GoogleFiltJobIntentService;

import mms.GoogleFitManager;

public class GoogleFitSync {
    public static void connectGoogleFit(Context context) {
        GoogleFitManager.getInstance(context.getApplicationContext()).connect();
    }

    public static void disconnectGoogleFit(Context context) {
        GoogleFitManager.getInstance(context).disconnect();
    }

    public static void uploadIfAuthorized(@NonNull Context context) {

        Logger.debug("ThirdPartySyncData", "isGoogleFitAuthorize: " + GoogleFitManager.getInstance(context).isAuthorized());
        // An upload job is queued, with an empty Intent, only when Google Fit is authorized and a
        // wearable device is connected. Otherwise the call does nothing.
        if (GoogleFitManager.getInstance(context).isAuthorized() && WearableUiUtils.isWearableDeviceConnected()){
            Logger.debug("ThirdPartySyncData", "start upload data to google fit");
            GoogleFiltJobIntentService.enqueueWork(context.getApplicationContext(), new Intent());
        }

    }

    public static void saveFitValue(@NonNull Context context, String fitName, float value) {
        GoogleFitManager.getInstance(context.getApplicationContext()).saveValue(fitName, value);
    }

    public static void onFitActivity(@NonNull FragmentActivity activity) {
    }
}
