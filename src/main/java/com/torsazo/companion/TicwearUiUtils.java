package com.torsazo.companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.widget.PopupMenu;

import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.watch.TransmitionClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import speech.sdk.AppContext;
import speech.sdk.InputValidator;
import speech.sdk.Logger2;

/**
 * Screen helpers shared by the companion's screens: login and profile entries, the watch's
 * connection, feedback extras and the popup menu's icons.
 */
public class TicwearUiUtils {
    private static final String TAG = "TicwearUiUtils";

    /** Opens the login screen; followIntent starts once the user has logged in. */
    public static void startLogin(Context context, Intent followIntent) {
        InputValidator.startLogin(context, "key_login", followIntent);
    }

    /** The personal centre; logoutIntent (may be null) is started after a logout from it. */
    public static void openProfile(Activity activity, Intent logoutIntent) {
        Bundle args = new Bundle();
        args.putParcelable(PersonnelCenterFragment.LOGOUT_FLOLLOW_INTENT, logoutIntent);
        InputValidator.startFragment(activity, PersonnelCenterFragment.class,
                R.color.profilePrimaryLight, args);
    }

    /** The screen of the paired watch. */
    public static void openPairedPage(Activity activity) {
        Intent intent = new Intent(activity, TicwearWatchMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static boolean isDeviceConnnected() {
        return TransmitionClient.getInstance().isConnected();
    }

    /** The watch's model, id and version go with a feedback report. */
    public static void addWatchFeedbackInfo(Intent intent) {
        intent.putExtra("wear_model", CompanionSetting.getWearModel());
        intent.putExtra("wear_device_id", CompanionSetting.getWearDeviceId(AppContext.get()));
        intent.putExtra("wear_version", CompanionSetting.getWearVersion());
    }

    /** Popup menus show their items' icons too. */
    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object helper = field.get(popupMenu);
            Method method = helper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class);
            method.setAccessible(true);
            method.invoke(helper, true);
        } catch (Exception e) {
            Logger2.info(TAG, "setForceShowIcon: " + e);
        }
    }

    /** The installed non-system apps, other than this one, that receive SMS. */
    public static List<ApplicationInfo> getOtherMmsAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        for (ResolveInfo info : pm.queryBroadcastReceivers(intent, 0)) {
            ApplicationInfo app = info.activityInfo.applicationInfo;
            if (context.getPackageName().equals(app.packageName)
                    || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || packages.contains(app.packageName)) {
                continue;
            }
            packages.add(app.packageName);
            apps.add(app);
        }
        return apps;
    }

    /** The Android Wear app on the phone. */
    public static class AndroidWear {
        public static void launchAndroidWear(Activity activity) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(
                    AwDownloadActivity.getAwPackage(activity));
            if (intent != null) {
                activity.startActivity(intent);
            }
        }
    }
}
