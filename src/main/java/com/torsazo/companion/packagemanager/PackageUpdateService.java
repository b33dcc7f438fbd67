/*
 * Keeps a paired watch's set of apps in line with the phone's installed packages by publishing
 * urgent data items, one per package path. Install, sync and package-change intents all reach
 * onHandleIntent. Installs go through buildWearableConfig, which reads the app's meta-data XML,
 * opens each APK it names as an Asset, and produces a status-0 item. Uninstalls publish a status-1
 * item holding an empty entry. A compat-mode flag is stored as a data item. When it is set, apps
 * that declare only the beta meta-data key are also sent, and when it is clear, sync removes such
 * apps from the watch.
 */
package com.torsazo.companion.packagemanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.wearable.Asset;
import com.torsazo.companion.TorsazoClient;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import speech.sdk.AppChecker;
import speech.sdk.AppContext;
import speech.sdk.AssetFileDescriptorProvider;
import speech.sdk.DataItemBuilder;
import speech.sdk.DataItemSource;
import speech.sdk.DataMap;
import speech.sdk.ForegroundService;
import speech.sdk.Logger2;
import speech.sdk.TorsazoDataApi;
import speech.sdk.NodeApi;
import speech.sdk.PackagePathUtil;
import speech.sdk.RawResourceDataSource;
import speech.sdk.WatchAppScanner;
import speech.sdk.WearableApi;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PackageUpdateService extends ForegroundService {
    private static final String TAG = "WearPackageUpdate";

    public PackageUpdateService() {
        super("PackageUpdateService");
    }

    /**
     * The intent is retargeted at this service. On API 26 and above it must be started with
     * startForegroundService, because background starts are restricted there.
     */
    public static void start(Context context, Intent action) {
        action.setClass(context, PackageUpdateService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(action);
        } else {
            context.startService(action);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any action other than the two custom ones is treated as a system package broadcast.
        String action = intent.getAction();
        Logger2.log(TAG, "onHandleIntent action = %s", action);
        if ("com.torsazo.companion.INSTALL_PACKAGE".equals(action)) {
            String packageName = intent.getStringExtra("package_name");
            boolean compatEnabled = isCompatModeEnabled();
            installPackage(packageName, compatEnabled);
        } else if ("com.torsazo.companion.SYNC_PACKAGE".equals(action)) {
            syncPackages(intent);
        } else {
            handlePackageBroadcast(intent);
        }
    }

    /**
     * Returns false only when the data item put fails. Skipped packages and apps that yield no APK
     * asset both count as success, so sync logs failures only for real send errors.
     */
    private boolean installPackage(String packageName, boolean compatEnabled) {
        Logger2.log(
                TAG,
                "try install app packageName = %s, enableCompatMode = %b",
                packageName,
                compatEnabled);
        // These three packages are never sent to the watch.
        if ("com.google.android.wearable.app.cn".equals(packageName)
                || "com.google.android.wearable.app".equals(packageName)
                || "com.google.android.apps.fitness".equals(packageName)) {
            return true;
        }
        DataItemBuilder builder = buildWearableConfig(packageName, compatEnabled);
        // The item is sent only when at least one APK asset was attached; a builder with an empty
        // wearables map means nothing was found to install.
        if (builder != null && builder.getDataMap().getDataMap("wearables").size() > 0) {
            Logger2.log(TAG, "success install app %s", packageName);
            TorsazoDataApi.DataItemResult result =
                    WearableApi.NODE_API
                            .putDataItem(
                                    TorsazoClient.getInstance(), builder.toPutDataRequest())
                            .await();
            return result.getStatus().isSuccess();
        }
        return true;
    }

    // Returns true if the target package is compatible with the watch.
    private static boolean isPackageCompatible(
            String packageName, PackageManager packageManager) {
        try {
            // Scan the manifest for our compatibility meta-data field.
            ApplicationInfo appInfo =
                    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (isPackageInstalled("com.google.android.wearable.app.cn", packageManager)) {
                if (metaData.containsKey("com.google.android.gms.version")) {
                    if (metaData.containsKey(
                            "com.google.android.wearable.local_edition_compatible")) {
                        // The app marks itself as compatible with the local edition.
                        return true;
                    }

                    // If an app has no activity, service, provider or receiver in its manifest,
                    // consider that app to be compatible.
                    boolean hasAnyComponent =
                            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities
                                    != null
                                    || packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES).services
                                    != null
                                    || packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers
                                    != null
                                    || packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS).receivers
                                    != null;

                    if (hasAnyComponent) {
                        return false;
                    }
                }
            } else if (!isPackageInstalled("com.google.android.wearable.app", packageManager)) {
                return AppChecker.isAppCompatible(AppContext.getContext());
            }
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        } catch (RuntimeException ex) {
            // Only a RuntimeException caused by TransactionTooLargeException is absorbed here;
            // anything else propagates to the caller.
            if (!(ex.getCause() instanceof TransactionTooLargeException)) {
                throw ex;
            }
            // The package info was too large to transfer; treat the app as not compatible.
            return false;
        }
        return true;
    }

    /**
     * Publishes to the same per-package path as an install, but with status 1 and an empty map
     * under the package name in place of an APK.
     */
    private boolean uninstallPackage(String packageName) {
        Logger2.log(TAG, "uninstall app %s", packageName);
        DataItemBuilder builder = DataItemBuilder.fromPath(
                PackagePathUtil.withPath(packageName));
        builder.setUrgent();
        DataMap dataMap = builder.getDataMap();
        dataMap.putInt("status", 1);
        DataMap wearables = new DataMap();
        dataMap.putDataMap("wearables", wearables);
        // We don't send the apk file, Just an empty map to tell watch to
        // uninstall the package
        wearables.putDataMap(packageName, new DataMap());
        TorsazoDataApi.DataItemResult result = WearableApi.NODE_API
                .putDataItem(TorsazoClient.getInstance(),
                        builder.toPutDataRequest()).await();
        return result.getStatus().isSuccess();
    }

    /**
     * Returns null when the package has no meta-data, lacks a usable XML id, or its resources or
     * XML cannot be loaded. Otherwise it returns an urgent status-0 builder with a fingerprint and
     * a wearables map, which may be empty if no asset could be opened.
     */
    public DataItemBuilder buildWearableConfig(
            String packageName, boolean compatEnabled) {
        PackageManager pm = AppContext.getContext().getPackageManager();
        // get packageInfo from packageName
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.log(TAG, "NameNotFoundException when get package info.", e);
        }
        if (packageInfo == null || packageInfo.applicationInfo == null
                || packageInfo.applicationInfo.metaData == null) {
            //if this is a normal phone app, quit watch config generation
            return null;
        }
        // Bundle.getInt returns 0 for an absent key, so a value of 0 means the key is not
        // declared.
        int xmlId = packageInfo.applicationInfo.metaData.getInt("com.torsazo.ticwear.app");
        int xmlIdBeta = packageInfo.applicationInfo.metaData.getInt("com.google.android.wearable.beta.app");
        // The beta XML is used only when all three checks hold: the beta id is non-zero, compat
        // mode is on, and isPackageCompatible agrees. For example, with xmlId 0, a non-zero beta
        // id and compat mode off, the method returns null.
        if (xmlId == 0
                && !(xmlIdBeta != 0 && compatEnabled && isPackageCompatible(packageName, pm))) {
            // This is not a Watch app. drop this event
            return null;
        }
        if (xmlId == 0) {
            xmlId = xmlIdBeta;
        }
        Resources resources = null;
        try {
            resources = pm.getResourcesForApplication(packageInfo.applicationInfo);
            if (resources == null) {
                Logger2.warn(TAG, "Resource is null.");
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.log(TAG, "Error when get resources from application", e);
            return null;
        }
        XmlResourceParser xmlParser;
        try {
            xmlParser = resources.getXml(xmlId);
        } catch (Exception e) {
            Logger2.log(TAG, "Error when get xml from resource.", e);
            return null;
        }
        String wearableAppPackage = null;
        String xmlPath = null, xmlRawPathId = null, originalPackageName = null;
        DataItemBuilder builder = DataItemBuilder.fromPath(
                PackagePathUtil.withPath(packageName));
        builder.setUrgent();
        builder.getDataMap().putInt("status", 0);
        // The fingerprint lets the receiver tell builds apart; for example, versionCode 12 and
        // lastUpdateTime 1000 give "12|1000".
        builder.getDataMap().putString("fingerprint",
                buildFingerprint(packageInfo));
        DataMap wearables = new DataMap();
        builder.getDataMap().putDataMap("wearables", wearables);
        String currentTag = null;
        int eventType = 0;

        while (true) {
            // The flag records whether next() succeeded, so an exception raised afterwards skips
            // only the current event instead of ending the loop.
            boolean advanced = false;
            try {
                // Each pass advances one parser event, and the loop ends at END_DOCUMENT or when
                // the parser cannot advance.
                if (xmlParser.next() == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                advanced = true;
                eventType = xmlParser.getEventType();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = xmlParser.getName();
                        if ("wearableApp".equals(currentTag)) {
                            int attrCount = xmlParser.getAttributeCount();
                            for (int i = 0; i < attrCount; i++) {
                                if ("package".equals(xmlParser.getAttributeName(i))) {
                                    wearableAppPackage = xmlParser.getAttributeValue(i);
                                }
                            }
                            // A wearableApp tag without a package attribute throws. Because
                            // advanced is already true, the catch only logs it and parsing
                            // continues.
                            if (wearableAppPackage == null) {
                                throw new XmlPullParserException(
                                        "in the tag \"wearableApp\" not find the \"package\"");
                            }
                        }
                        break;
                } //switch xml event type
            } catch (Exception e) {
                Logger2.log(TAG, "Error when parse xml.", e);
                if (!advanced) {
                    break;
                }
            }
            // Text is stored under the last start tag seen; currentTag is not cleared at end tags.
            if (eventType == XmlPullParser.TEXT && currentTag != null) {
                // get text
                if ("path".equals(currentTag)) {
                    xmlPath = xmlParser.getText();
                } else if ("rawPathResId".equals(currentTag)) {
                    xmlRawPathId = xmlParser.getText();
                } else if ("originalPackageName".equals(currentTag)) {
                    originalPackageName = xmlParser.getText();
                } //endif currentTag
            } //endif text

            // At any end tag, a pending path takes priority over a raw resource id. Whichever was
            // tried is reset in finally, so a failed open is not retried at the next end tag.
            if (eventType == XmlPullParser.END_TAG) {
                Asset wearableAsset = null;
                if (xmlPath != null) {
                    try {
                        AssetFileDescriptorProvider descriptorProvider
                                = new AssetFileDescriptorProvider(resources, xmlPath);
                        wearableAsset = Asset.createFromFd(descriptorProvider.openFileDescriptor());
                    } catch (IOException e) {
                        Logger2.log(TAG, "IOException when create asset from fd.", e);
                    } finally {
                        xmlPath = null;
                    }
                } else if (xmlRawPathId != null) {
                    try {
                        RawResourceDataSource descriptorProvider
                                = new RawResourceDataSource(resources,
                                packageName, originalPackageName, xmlRawPathId);
                        wearableAsset = Asset.createFromFd(descriptorProvider.openDescriptor());
                    } catch (IOException | Resources.NotFoundException e) {
                        Logger2.log(TAG, (e instanceof IOException ? "IOException" : "NotFoundException")
                                + "IOException when create asset from" +
                                " fd.", e);
                    } finally {
                        xmlRawPathId = null;
                    }
                }
                if (wearableAsset != null) {
                    DataMap apk = new DataMap();
                    apk.putAsset("apk", wearableAsset);
                    // Every asset is stored under the package name, so a later asset replaces an
                    // earlier one in the map.
                    wearables.putDataMap(packageName, apk);
                }
            }
        }

        // The parser is closed only after the loop finishes; the early returns above occur before
        // it is obtained.
        xmlParser.close();
        return builder;
    }
	
	private String buildFingerprint(PackageInfo packageInfo) {
		// The two numbers are joined with a pipe, in the form versionCode|lastUpdateTime.
		return String.format("%d|%d", packageInfo.versionCode, packageInfo.lastUpdateTime);
	}

    /**
     * Installs every scanned watch app that qualifies. Then, only when the intent lists watch apps
     * and compat mode is off, it uninstalls listed packages that declare only the beta key.
     */
    private void syncPackages(Intent intent) {
        String watchApps = intent.getStringExtra("watch_app_list");
        boolean compatEnabled = isCompatModeEnabled();
        Set<String> packageToInstall = WatchAppScanner.getWatchApps(getApplicationContext());
        Set<String> packageToInstallLimited = new HashSet<>();
        Set<String> packageOnlyInstalledBeta = new HashSet<>();
        // Keep watch apps, and beta apps only when compat mode is enabled
        for (String pkg : packageToInstall) {
            Bundle metaData = getAppMetaData(pkg, this);
            if (metaData == null) {
                continue;
            }
            int xmlId = metaData.getInt("com.torsazo.ticwear.app");
            int xmlIdBeta = metaData.getInt("com.google.android.wearable.beta.app");
            // An app with both keys counts as a regular watch app and is never placed in the
            // beta-only set.
            if (xmlId != 0 || (xmlIdBeta != 0 && compatEnabled)) {
                packageToInstallLimited.add(pkg);
            }
            if (xmlIdBeta != 0 && xmlId == 0) {
                packageOnlyInstalledBeta.add(pkg);
            }
        }
        for (String pkg : packageToInstallLimited) {
            boolean success = installPackage(pkg, compatEnabled);
            if (!success) {
                Logger2.log(TAG, "install failed for package %s", pkg);
            }
        }

        if (TextUtils.isEmpty(watchApps)) {
            return;
        }
        if (compatEnabled) {
            return;
        }
        // Pattern.quote makes the colon a literal separator, so "a.b:c.d" yields the two packages
        // a.b and c.d.
        for (String pkg : watchApps.split(Pattern.quote(":"))) {
            if (packageOnlyInstalledBeta.contains(pkg)) {
                boolean success = uninstallPackage(pkg);
                if (!success) {
                    Logger2.log(TAG, "uninstallApp failed for package %s", pkg);
                }
            }
        }
    }

    private void handlePackageBroadcast(Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ||
                Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {
            // For a package broadcast, the data URI is package:<name>, so the scheme-specific part
            // is the bare package name.
            installPackage(
                    intent.getData().getSchemeSpecificPart(), isCompatModeEnabled());
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) ||
                Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())) {
            uninstallPackage(intent.getData().getSchemeSpecificPart());
        }
    }

    public static boolean isCompatModeEnabled() {
        NodeApi.GetLocalNodeResult localNodeResult =
                WearableApi.CHANNEL_API.getLocalNode(
                        TorsazoClient.getInstance(AppContext.getContext()))
                        .await();
        if (!localNodeResult.getStatus().isSuccess()) {
            return false;
        }
        String companionNodeId = localNodeResult.getNode().getId();
        Uri uri = new Uri.Builder()
                        .scheme("wear")
                        .authority(companionNodeId)
                        .path("/aw_compat/enable_compat_mode")
                        .build();
        TorsazoDataApi.DataItemResult result = WearableApi.NODE_API
                .getDataItem(TorsazoClient.getInstance(), uri)
                .await();
        if (result.getStatus().isSuccess() && result.getDataItem() != null) {
            DataMap dataMap =
                    DataItemSource.fromDataItem(result.getDataItem()).getDataMap();
            return dataMap.getBoolean("enable_compat_mode");
        }
        return false;
    }

    public static PendingResult<TorsazoDataApi.DataItemResult> setCompatModeEnabled(boolean enabled) {
        // Writes an urgent item at the same path that isCompatModeEnabled reads, and returns the
        // pending result without waiting.
        DataItemBuilder builder = DataItemBuilder.fromPath("/aw_compat/enable_compat_mode");
        builder.setUrgent();
        builder.getDataMap().putBoolean("enable_compat_mode", enabled);
        return WearableApi.NODE_API.putDataItem(
                TorsazoClient.getInstance(), builder.toPutDataRequest());
    }

    /**
     * Returns null when the package is not found or has no meta-data bundle, and syncPackages
     * skips such packages.
     */
    private static Bundle getAppMetaData(String packageName, Context context) {
        Bundle metaData = null;
        PackageInfo packageInfo = null;
        PackageManager pm = context.getPackageManager();
        try {
            packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null || packageInfo.applicationInfo == null
                || packageInfo.applicationInfo.metaData == null) {
            return null;
        }
        metaData = packageInfo.applicationInfo.metaData;
        return metaData;
    }

    private static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Only the absence of NameNotFoundException matters here; the returned info is
            // discarded.
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }
}
