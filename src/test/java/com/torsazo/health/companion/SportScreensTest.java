/*
 * Tests of the sport screens through the Host harness. Records arrive as /sports/record messages
 * dispatched straight to the app and are stored on HealthDataManager's worker. The month list is
 * then opened and a row tapped with raw touch events to reach the details. setUp fixes the account
 * id and metric units, which the expected strings such as "km" and "25m" depend on. The last test
 * checks the route tile provider's Mercator math directly, without any screen.
 */
package com.torsazo.health.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.torsazo.harness.Host;
import com.torsazo.watch.MessageDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import speech.sdk.AccountPrefs;
import speech.sdk.AppContext;
import speech.sdk.CompanionTracker;
import speech.sdk.DateUtils;
import speech.sdk.HealthDataManager;
import speech.sdk.MercatorProjection;
import speech.sdk.MessageEvent;
import speech.sdk.PhoneAnalytics;
import speech.sdk.RouteTileProvider;
import speech.sdk.SportMessageDispatcher;
import speech.sdk.WorldPoint;

/**
 * Sport records from the watch's /sports messages: the month lists them, a record opens its
 * details (route, pace, heart rate; a swim its lengths), is deleted on confirmation, and share
 * makes the share image.
 */
@RunWith(RobolectricTestRunner.class)
public class SportScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * One hour after today's local day start, in millis, so every record falls on today and in the
     * current month's list.
     */
    private final long start = DateUtils.getDayStart(System.currentTimeMillis()).getTimeInMillis()
            + TimeUnit.HOURS.toMillis(1);

    @Before
    public void setUp() {
        AppContext.init(app);
        SportMessageDispatcher.init(app); // as App.onCreate does
        CompanionTracker.init(PhoneAnalytics.getInstance(app));
        AccountPrefs.getInstance(app).setWwid("sport-user");
        // commit writes synchronously, so the units are metric before any screen reads them.
        app.getSharedPreferences("settings", 0).edit().putString("units", "metric").commit();
    }

    /** The watch sends a sport record; the phone stores it on its health worker. */
    private void fromWatch(String record) {
        final byte[] data = record.getBytes(StandardCharsets.UTF_8);
        MessageDispatcher.dispatchMessage(new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return "/sports/record"; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return "watch-node-sport"; }
        }, app);
        // The record is stored on the worker thread; idling here makes it present before the test
        // opens a screen.
        idleWorker();
    }

    private void idleWorker() {
        // Three rounds, each idling the worker then the host for 100 ms, let work that hops
        // between the worker and the main thread complete.
        for (int i = 0; i < 3; i++) {
            shadowOf(HealthDataManager.getInstance().getWorkerHandler().getLooper()).idle();
            host.idle(100);
        }
    }

    /** Opens the month's list and taps the row that shows text. */
    private void openFromMonth(String text) {
        host.start(new Intent(app, HealthMonthSportActivity.class));
        idleWorker();
        String label = null;
        // Keeps the last shown text that contains text; with no match label stays null.
        for (String shown : host.screenTexts()) {
            label = shown.contains(text) ? shown : label;
        }
        View row = host.find(label);
        // Climbs from the label's view to the RecyclerView's direct child, which is the row.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        View list = (View) row.getParent();
        long now = SystemClock.uptimeMillis();
        // A down then an up with one timestamp, one pixel inside the row's top-left corner in the
        // list's coordinates, sent to the list so the tap goes through the list's own touch
        // handling.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getLeft() + 1, row.getTop() + 1, 0));
        }
        // Settling then idling lets the details activity start and load its record.
        host.settle();
        idleWorker();
    }

    @Test
    public void runFromTheWatchOpensItsDetailsAndSharesItsRoute() throws Exception {
        StringBuilder points = new StringBuilder();
        // Four points 5 minutes apart: distance 0 to 3000 m, heart rate 140 to 155, steps 0 to
        // 2400, latitude rising by 0.005 each.
        for (int i = 0; i < 4; i++) {
            points.append(i == 0 ? "" : ",").append("{\"time\":").append(start + i * 300000L)
                    .append(",\"distance\":").append(i * 1000).append(",\"heart\":").append(140 + i * 5)
                    .append(",\"step\":").append(i * 800).append(",\"speed\":12,\"accuracy\":5,\"latitude\":")
                    .append(22.54 + i * 0.005).append(",\"longitude\":114.05}");
        }
        // Type 2 lists as OutdoorRunning. 3000 m in 900000 ms (15 min) gives a pace of 5'00" per
        // km, and 2400 steps over 15 min gives 160 steps/min.
        fromWatch("{\"id\":\"run-7\",\"type\":2,\"startTime\":" + start + ",\"endTime\":" + (start + 900000)
                + ",\"targetType\":1,\"targetValue\":3000,\"time\":900000,\"distance\":3000,\"calorie\":210,\"heart\":150,\"step\":2400,\"points\":[" + points + "]}");

        openFromMonth("OutdoorRunning");
        assertEquals(HealthSportDetailsActivity.class, host.top().getClass());
        assertTrue(host.screenTexts().toString(), host.screenTexts().containsAll(java.util.Arrays.asList(
                "3.00", "Average 150 bpm", "Average pace 5'00\"/km", "Route 3.00 km", "Cadence 160 steps/min")));
        // the cadence chart keeps its layout's height as its data comes
        assertEquals(Math.round(120 * app.getResources().getDisplayMetrics().density),
                host.find("strideFre_diagram").getLayoutParams().height);

        host.click("bt_share");
        idleWorker();
        assertEquals(HealthSportSharesActivity.class, host.top().getClass());
        // sharedImage taps share and returns the SEND intent from the chooser; the image must be
        // attached as EXTRA_STREAM.
        assertNotNull(HealthScreensTest.sharedImage(host).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void swimShowsItsLengthsAndIsDeletedOnConfirm() {
        StringBuilder points = new StringBuilder();
        // Four points 30 s apart, lengths 1 to 4, strokes 21 to 24.
        for (int i = 1; i <= 4; i++) {
            points.append(i == 1 ? "" : ",").append("{\"time\":").append(start + i * 30000L)
                    .append(",\"swimTrips\":").append(i).append(",\"swimStroke\":").append(20 + i).append("}");
        }
        // Type 5 lists as Swimming. 4 lengths of a 25 m pool give 100 m; the last point at +120 s
        // after the one at +90 s gives 30 s, with 24 strokes.
        fromWatch("{\"id\":\"swim-1\",\"type\":5,\"startTime\":" + start + ",\"endTime\":" + (start + 120000)
                + ",\"targetType\":0,\"targetValue\":120000,\"time\":120000,\"calorie\":40,\"swimTrips\":4,\"swimPoolLength\":25,\"points\":[" + points + "]}");

        openFromMonth("Swimming");
        assertEquals(View.VISIBLE, host.find("swimming_view").getVisibility());
        // 4 lengths of a 25 m pool; the last length took 30 s
        assertTrue(host.screenTexts().toString(), host.screenTexts().containsAll(java.util.Arrays.asList(
                "100", "4", "Pool length 25m  Lengths 4", "4. 100m  30s  Strokes 24")));

        // deleted after the user confirms: the screen closes and the month no longer lists it
        host.click("bt_delete");
        // Delete is the button of the confirmation shown after bt_delete.
        host.click("Delete");
        idleWorker();
        assertEquals("Record deleted", host.newToast());
        host.start(new Intent(app, HealthMonthSportActivity.class));
        idleWorker();
        assertFalse(host.screenTexts().toString(), host.screenTexts().toString().contains("Swimming"));
    }

    /**
     * Routes are drawn in Mercator world space: only the tiles the route's box meets get an image.
     * (The line itself is not checked: the tests' canvas is Robolectric's legacy one, which
     * draws nothing.)
     */
    @Test
    public void routeTilesFollowTheMercatorProjection() {
        // At scale 1 the point (0, 0) projects to the centre of the world square.
        WorldPoint origin = new MercatorProjection(1).project(new LatLng(0, 0));
        assertEquals(0.5, origin.x, 1e-9);
        assertEquals(0.5, origin.y, 1e-9);
        // Longitude 90 lies three quarters across, 0.75 × 256 = 192; a northern latitude lies
        // above the middle, so y < 128.
        WorldPoint north = new MercatorProjection(256).project(new LatLng(45, 90));
        assertEquals(192, north.x, 1e-9);
        assertTrue(north.y < 128);

        RouteTileProvider route = new RouteTileProvider(4, app, false);
        // Colours are ARGB ints, opaque red and opaque green.
        route.addPoint(new LatLng(10, 10), 0xFFFF0000);
        route.addPoint(new LatLng(20, 40), 0xFF00FF00);
        // at zoom 1 the route lies in the north-east quarter (x 1, y 0)
        assertSame(TileProvider.NO_TILE, route.getTile(0, 0, 1));
        assertSame(TileProvider.NO_TILE, route.getTile(1, 1, 1));
        Tile tile = route.getTile(1, 0, 1);
        // The tile's bytes decode as an image whose width matches the width the tile declares.
        assertEquals(tile.width, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getWidth());
    }
}
