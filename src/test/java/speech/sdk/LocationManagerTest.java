/*
 * Exercises the LocationManager singleton against Robolectric's shadow of the system location
 * service. A shared listener turns each callback into a word in heard. The first test grants
 * location, simulates a network fix, waits for it to arrive and checks the stored and reported
 * coordinates; it then pauses updates and checks that a later fix is ignored. The second test
 * refreshes with no fix and expects a failure. Each test removes its listener when it is done.
 */
package speech.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.torsazo.speech.location.SpeechLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone's location as the speech and search layers keep it: the system's fixes, in Baidu
 * coordinates, for the listeners; none while paused; a refresh with no fix known is a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    private final List<String> heard = new ArrayList<>();
    /**
     * Records located or invalid according to the detail's validity, so an entry shows both that a
     * location arrived and that its detail was usable.
     */
    private final LocationListener2 listener = new LocationListener2() {
        @Override
        public void onLocationChanged(SpeechLocation location) {
            heard.add(location.getDetail().isValid() ? "located" : "invalid");
        }

        @Override
        public void onLocationFailed() {
            heard.add("failed");
        }
    };

    @Before
    public void application() {
        // as App.onCreate does
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static android.location.LocationManager system(Application app) {
        return (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void keepsTheSystemFixInBaiduCoordinatesUntilPaused() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = LocationManager.getInstance();
        manager.addLocationListener(listener);

        manager.init();
        shadowOf(system(app)).simulateLocation(fix(39.9, 116.4));
        // the address is looked up off the main thread, which then hears the location
        for (int i = 0; i < 500 && heard.isEmpty(); i++) {
            // Each round sleeps 10 ms so the lookup thread can finish, then idles the main looper
            // to run what it posted. The loop stops at the first entry or after 500 rounds, about
            // 5 s; if nothing arrived by then, the asserts fail.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        SpeechLocation location = manager.getLocation();
        // Baidu coordinates: the fix shifted to Mars, then by Baidu's offset
        assertEquals(39.9, location.getDetail().getLat(), 0.02);
        // The converted latitude must lie at least 0.001 degree from the raw 39.9, which shows a
        // shift was applied, while the assert above keeps it within 0.02.
        assertNotEquals(39.9, location.getDetail().getLat(), 0.001);
        // The location client keeps its last location as a label; GeoPoint2.fromLabel reads it
        // back, and its latitude must lie within 0.01 of the fix.
        assertEquals(39.9, GeoPoint2.fromLabel(manager.getLocationClient().getLastLocation()).getLat(), 0.01);
        assertEquals(Collections.singletonList("located"), heard);

        manager.pauseLocationUpdates();
        shadowOf(system(app)).simulateLocation(fix(31.2, 121.5));
        shadowOf(Looper.getMainLooper()).idle();
        // After the pause, a fix in another city must add no entry, so heard still holds only the
        // first one.
        assertEquals(1, heard.size());
        manager.removeListener(listener);
    }

    @Test
    public void refreshWithNoFixKnownFailsAndReleaseForgetsTheLocation() {
        LocationManager manager = LocationManager.getInstance();
        manager.addListener(listener);
        // Refreshing without a granted location permission or a simulated fix must call
        // onLocationFailed exactly once.
        manager.refreshLocation();
        manager.releaseLocation();
        assertEquals(Collections.singletonList("failed"), heard);
        // After release, the last location is an object with an empty address rather than null.
        assertEquals("", manager.getLastLocation().getAddress());
        manager.removeListener(listener);
    }
}
