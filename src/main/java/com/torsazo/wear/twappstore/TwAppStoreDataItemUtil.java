/*
 * Puts one data item describing a phone app for the watch's app store, at the path WearPathUtils
 * builds from the feature and "/package/" plus the package name, for example
 * "/package/com.example.app".
 */
package com.torsazo.wear.twappstore;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.wear.util.WearPathUtils;

import speech.sdk.DataItemBuilder;
import speech.sdk.DataMap;
import speech.sdk.WearableApi;

/**
 * Writes a phone app for the watch's app store as a data item under the "tic_app_store" feature,
 * one item per package.
 */
public class TwAppStoreDataItemUtil {
    public static final String FEATURE = "tic_app_store";

    public static void putDataItem(TorsazoApiClient apiClient, CompanionPackage companionPackage) {
        DataItemBuilder builder = DataItemBuilder.fromPath(
                WearPathUtils.pathWithFeature(FEATURE, "/package/" + companionPackage.packageName));
        DataMap dataMap = builder.getDataMap();
        dataMap.putString("package_name", companionPackage.packageName);
        // Without a watch part only package_name is written; version_code and version_name appear
        // only when a wearablePackage is set.
        if (companionPackage.wearablePackage != null) {
            dataMap.putInt("version_code", companionPackage.wearablePackage.versionCode);
            dataMap.putString("version_name", companionPackage.wearablePackage.versionName);
        }
        WearableApi.NODE_API.putDataItem(apiClient, builder.toPutDataRequest());
    }
}
