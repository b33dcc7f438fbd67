/*
 * Shares a weather location name between devices through wearable data items. The write path
 * builds an urgent data item at the weather-location feature path, stores the name under
 * KEY_LOCATION, and submits it through the node API. The read path first checks that an incoming
 * event's URI belongs to the same feature, then reads that key back.
 */
package com.torsazo.wear.weather;

import android.util.Log;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.wear.util.WearPathUtils;

import speech.sdk.DataEvent2;
import speech.sdk.DataItemBuilder;
import speech.sdk.DataItemSource;
import speech.sdk.WearableApi;

public class WeatherLocationDataItemUtil {
    private static final String TAG = "WeatherLocationUtil";
    public static final String WEATHER_LOCATION = "weather_location";
    public static final String WEATHER_LOCATION_PATH = "/location_name";
    public static final String KEY_LOCATION = "key_location";

    /**
     * The path combines the feature name and the location path, and it is the same path the
     * reader's feature check relies on.
     */
    public static String createPathWithFeatureForWeatherLocation() {
        return WearPathUtils.pathWithFeature(WEATHER_LOCATION,
                WEATHER_LOCATION_PATH);
    }

    /**
     * Returns null for a null event or for an event from another feature. The apiClient argument
     * is not used.
     */
    public static String createWeatherLocationFromDataItem(TorsazoApiClient apiClient,
                                                        DataEvent2 dataEvent2) {
        if (dataEvent2 != null && WearPathUtils
                .isForFeature(dataEvent2.getUri(), WEATHER_LOCATION)) {
            return DataItemSource.fromDataItem(dataEvent2).getDataMap().getString(KEY_LOCATION);
        }
        return null;
    }

    public static void putDataItem(TorsazoApiClient apiClient, String location) {
        Log.d(TAG, "putDataItem: " + location);
        DataItemBuilder specBuilder = DataItemBuilder.fromPath
                (createPathWithFeatureForWeatherLocation());
        // The urgent flag goes on the builder before the location is added, and the builder is
        // then turned into the request.
        specBuilder.setUrgent();
        putDataItem(apiClient, specBuilder, location);
    }

    /**
     * Fire-and-forget: the put's result is ignored, so a failed write never reaches the caller.
     */
    private static void putDataItem(TorsazoApiClient apiClient, DataItemBuilder specBuilder,
                                    String weatherLoction) {
        specBuilder.getDataMap().putString(KEY_LOCATION, weatherLoction);
        WearableApi.NODE_API.putDataItem(apiClient, specBuilder.toPutDataRequest());
    }

}
