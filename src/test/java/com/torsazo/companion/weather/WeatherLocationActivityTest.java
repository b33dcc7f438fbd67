/*
 * Starts the stub servers and the weather server, grants the location permission and sets a last
 * known network location. It then seeds two saved cities as a colon-joined data item. After each
 * screen step (add from search, remove, drag, two results in a row), the test waits until the
 * phone's data item holds the expected order.
 */
package com.torsazo.companion.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.WatchTestBase;
import com.torsazo.stubs.WeatherServer;
import com.torsazo.wear.weather.WeatherLocationDataItemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speech.sdk.DragAdapter;
import speech.sdk.DragItemCallback;
import speech.sdk.LocationManager;

/**
 * Weather cities: the saved cities are listed under the current place, which the geodecoder
 * names from the phone's location; a city found by search is added, one removed and one dragged,
 * and each time the watch gets the whole list.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherLocationActivityTest extends WatchTestBase {

    /**
     * Reads the colon-joined city list stored under key_location in the phone's weather location
     * data item.
     */
    private String cities() {
        return phoneItem("/weather_location/location_name").getString("key_location");
    }

    /**
     * Clicks the action view in the row that holds title, then idles 100 ms so the list's change
     * is laid out.
     */
    private void rowAction(String title) {
        ((View) host.find(title).getParent()).findViewById(R.id.action).performClick();
        host.idle(100);
    }

    @Test
    public void citiesAreListedAddedRemovedAndReordered() throws Exception {
        stubs.Servers.startAll();
        WeatherServer.start();
        // The permission and the last known fix are in place before refreshLocation, so the
        // refresh has a fix to read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.96);
        here.setLongitude(116.30);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, here);
        LocationManager.getInstance().refreshLocation();
        // Seeds Beijing then Shanghai, and the list is expected to show them in that order.
        WeatherLocationDataItemUtil.putDataItem(TorsazoClient.getInstance(), "Beijing:Shanghai");

        WeatherLocationActivity activity = (WeatherLocationActivity) host.start(
                new Intent(app, WeatherLocationActivity.class));
        // Waits for the current place's name, which the geodecoder gives from the stubbed servers.
        idleUntil(() -> host.screenTexts().contains("北京市海淀区"));
        assertEquals(host.screenTexts().indexOf("Beijing") + 1, host.screenTexts().indexOf("Shanghai"));

        rowAction("Add a city");
        host.type("search_edit", "Shen");
        idleUntil(() -> host.screenTexts().contains("Shenzhen"));
        host.click("Shenzhen");
        // The city picked from the search results is appended at the end of the saved list.
        idleUntil(() -> "Beijing:Shanghai:Shenzhen".equals(cities()));
        host.click("Cancel");

        rowAction("Beijing");
        host.click("Remove");
        idleUntil(() -> "Shanghai:Shenzhen".equals(cities()));

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Calls the drag callback's onMove directly, moving the row at adapter position 2 to
        // position 1, while position 0 stays the row above the saved cities. Shenzhen thus moves
        // above Shanghai.
        new DragItemCallback((DragAdapter) list.getAdapter()).onMove(list,
                list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(1));
        idleUntil(() -> "Shenzhen:Shanghai".equals(cities()));

        // two cities found one after the other, with no reload between: the second keeps the first
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("data", "Guangzhou"));
        // Only Cancel runs between the two results, so the second result arrives with no reload of
        // the list in between.
        host.click("Cancel");
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("data", "Hangzhou"));
        // Both found cities are kept, appended in the order the results arrived.
        idleUntil(() -> "Shenzhen:Shanghai:Guangzhou:Hangzhou".equals(cities()));
    }
}
