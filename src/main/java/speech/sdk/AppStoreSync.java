/*
 * Builds a description of installed phone packages for the watch's app store and publishes it.
 * startSync moves the work off the caller's thread. syncInstalledApps gathers package names, turns
 * each into a CompanionPackage through buildCompanionPackage, and writes each as a data item. It
 * then sends one message on the sync path to announce the update. buildCompanionPackage attaches a
 * wearable part only to non-system apps whose meta-data points at a wearable-app XML resource with
 * a positive version code.
 */
package speech.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.twappstore.CompanionPackage;
import com.torsazo.wear.twappstore.TwAppStoreDataItemUtil;
import com.torsazo.wear.twappstore.WearableAppXmlParser;
import com.torsazo.wear.twappstore.WearablePackage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AppStoreSync {
    public static void startSync(final Context context) {
        // AsyncTask.execute runs the runnable on AsyncTask's shared serial executor, which keeps
        // package scanning and data-item writes off the thread that handled the message.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                syncInstalledApps(context);
            }
        });
    }

    private static void syncInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<CompanionPackage> list = new ArrayList<>();
        HashSet<String> packagesSet = PackageNameCollector.collect(context);
        boolean isUpdateForAllPackages = PackageUpdateService.isCompatModeEnabled();
        for (String packageName : packagesSet) {
            CompanionPackage p = buildCompanionPackage(pm, isUpdateForAllPackages, packageName);
            if (p != null) {
                list.add(p);
            }
        }
        // With nothing collected, no data item is written and no announcement is sent. The
        // announcement's payload is a single zero byte.
        if (list.size() > 0) {
            TorsazoApiClient googleClient = TorsazoClient.getInstance();
            for (CompanionPackage app : list) {
                TwAppStoreDataItemUtil.putDataItem(googleClient, app);
            }
            TransmitionClient.getInstance().sendMessage("/tic_app_store/sync_phone_app", new byte[1]);
        }
    }

    public static CompanionPackage buildCompanionPackage(PackageManager packageManager,
                                                         boolean isUpdateForAllPackages,
                                                         String packageName) {
        CompanionPackage companionPackage = new CompanionPackage();
        companionPackage.packageName = packageName;

        // Each early return yields a package with only its name set, and the sync still publishes
        // it. The two wearable companion packages always take this route.
        if ("com.google.android.wearable.app".equals(packageName) ||
                "com.google.android.wearable.app.cn".equals(packageName)) {
            return companionPackage;
        }

        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.e("TwAppStoreUtil",
                    "NameNotFoundException when get package info.", e);
        }

        // A package that cannot be found (the NameNotFoundException is logged above) or an app
        // with no meta-data at all also ends here.
        if (info == null || info.applicationInfo == null || info.applicationInfo.metaData == null) {
            return companionPackage;
        }

        ApplicationInfo appInfo = info.applicationInfo;
        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return companionPackage;
        }

        // Bundle.getInt returns 0 for an absent key, so 0 means the app does not declare that
        // resource.
        int wearAppXmlResId = appInfo.metaData.getInt("com.torsazo.ticwear.app");
        int compatResId = appInfo.metaData.getInt("com.google.android.wearable.beta.app");
        // Examples: if the ticwear id is 0, the compat id is non-zero and compat mode is off, the
        // package is skipped. With the same ids and compat mode on, the compat resource is parsed.
        if (wearAppXmlResId == 0 && (compatResId == 0 || !isUpdateForAllPackages)) {
            // Not a wearable package, skip.
            return companionPackage;
        }

        // The com.torsazo.ticwear.app resource takes precedence; the compat resource is used only
        // when it is absent.
        if (wearAppXmlResId == 0) {
            wearAppXmlResId = compatResId;
        }

        Map<String, String> properties = WearableAppXmlParser.parse(packageManager, appInfo, wearAppXmlResId);
        if (properties != null) {
            WearablePackage wearablePackage = new WearablePackage();
            String valueString = properties.get("versionCode");
            // Examples: "12" becomes 12. "99999999999" passes the digit check but overflows int,
            // so it is logged and versionCode is not assigned. "1.2" or "-3" are not digits-only
            // and become 1. An empty or absent value leaves versionCode untouched.
            if (!TextUtils.isEmpty(valueString)) {
                if (TextUtils.isDigitsOnly(valueString)) {
                    try {
                        wearablePackage.versionCode = Integer.parseInt(valueString);
                    } catch (NumberFormatException e) {
                        Logger2.e("TwAppStoreUtil",
                                "Invalid versionCode in wearable app xml.", e);
                    }
                } else {
                    wearablePackage.versionCode = 1;
                }
            }

            valueString = properties.get("versionName");
            if (!TextUtils.isEmpty(valueString)) {
                wearablePackage.versionName = valueString;
            }

            // Only a positive version code attaches the wearable part, so a declared "0" leaves
            // the package without one.
            if (wearablePackage.versionCode > 0) {
                companionPackage.wearablePackage = wearablePackage;
            }
        }

        return companionPackage;
    }
}
