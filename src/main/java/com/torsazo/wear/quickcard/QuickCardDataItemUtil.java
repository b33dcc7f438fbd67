package com.torsazo.wear.quickcard;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.wear.util.WearPathUtils;

import speech.sdk.DataEvent2;
import speech.sdk.DataItemBuilder;
import speech.sdk.DataItemSource;
import speech.sdk.DataMap;
import speech.sdk.WearableApi;

/**
 * Reads and writes quick cards as data items under the "quick_card" feature path, one item per
 * card class: the watch puts its cards, the phone puts a card back with its new order or status.
 */
public class QuickCardDataItemUtil {
    public static final String QUICK_CARD = "quick_card";
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_CLASS = "class";
    public static final String KEY_NAME = "name";
    public static final String KEY_ORDER = "order";
    public static final String KEY_STATUS = "status";
    public static final String KEY_PEER = "peer";

    public static String createPathWithFeatureForQuickCard(String className) {
        return WearPathUtils.pathWithFeature(QUICK_CARD, className);
    }

    /** Null when the item is not a quick card. */
    public static QuickCardInfo createQuickCardFromDataItem(TorsazoApiClient apiClient,
            DataEvent2 dataItem) {
        if (dataItem == null || !WearPathUtils.isForFeature(dataItem.getUri(), QUICK_CARD)) {
            return null;
        }
        DataMap map = DataItemSource.fromDataItem(dataItem).getDataMap();
        return new QuickCardInfo(map.getString(KEY_PACKAGE), map.getString(KEY_CLASS),
                map.getString(KEY_NAME), map.getInt(KEY_ORDER), map.getInt(KEY_STATUS));
    }

    /** Puts the card with its order and status, for the watch peerId to take up. */
    public static void modifyDataItem(TorsazoApiClient apiClient, QuickCardInfo info, String peerId) {
        DataItemBuilder builder = DataItemBuilder.fromPath(createPathWithFeatureForQuickCard(info.mClass));
        builder.setUrgent();
        DataMap map = builder.getDataMap();
        map.putString(KEY_PACKAGE, info.mPackage);
        map.putString(KEY_CLASS, info.mClass);
        map.putString(KEY_NAME, info.mDisplayName);
        map.putInt(KEY_ORDER, info.mOrder);
        map.putInt(KEY_STATUS, info.mStatus);
        map.putString(KEY_PEER, peerId);
        WearableApi.NODE_API.putDataItem(apiClient, builder.toPutDataRequest());
    }
}
