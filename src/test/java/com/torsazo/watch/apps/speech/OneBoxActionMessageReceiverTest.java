/*
 * Runs the phone's handling of the watch's onebox action messages under Robolectric. Each test
 * wraps a path and a UTF-8 body in a MessageEvent, passes it to MessageDispatcher with the
 * application, and then drains the main looper. It then reads what the phone did from the shadow
 * application's started activities and the latest toast. The navigation test fakes installed
 * packages through the shadow PackageManager, going from no map app, to one, to two, and finally
 * drives the chooser screen itself. The overlay test flips the shadow's draw-over-other-apps flag
 * between two dispatches.
 */
package com.torsazo.watch.apps.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.thirdmap.ThirdPartyMapChooseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import speech.sdk.MessageEvent;
import speech.sdk.StartupHelper;

/**
 * The watch's onebox actions on the phone: a route opens in the only map app or, with several,
 * in the one the user picks; a number is called; a page opens in the browser once the app may
 * show screens from the background, else the user is sent to grant that.
 */
@RunWith(RobolectricTestRunner.class)
public class OneBoxActionMessageReceiverTest {
    /**
     * The end point is latitude then longitude: the chooser's endLat extra is its first half,
     * "39.92", and the second app's "to" parameter is the whole end point followed by the end
     * address in brackets.
     */
    private static final String ROUTE = "{\"startAddress\":\"天安门\",\"startPoint\":\"39.9,116.4\","
            + "\"endAddress\":\"故宫\",\"endPoint\":\"39.92,116.39\"}";
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        StartupHelper.init(app);
    }

    /**
     * The event always reports request id 0 and source node "watch".
     */
    private void fromWatch(final String path, String body) {
        final byte[] data = body.getBytes(StandardCharsets.UTF_8);
        MessageDispatcher.dispatchMessage(new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return "watch"; }
        }, app);
        // Drains the main looper so any work the dispatch posted, such as a toast or an activity
        // start, has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String packageName) {
        // Only the package name is set, which is enough for the shadow package manager to list the
        // package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void routeOpensInTheOnlyMapAppOrInTheOnePickedAmongSeveral() {
        // With no map package installed, the phone shows the no_map toast and starts nothing.
        fromWatch("/action/onebox/navigation", ROUTE);
        assertEquals(app.getString(com.torsazo.companion.R.string.no_map), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        install("com.autonavi.minimap");
        fromWatch("/action/onebox/navigation", ROUTE);
        // With exactly one map app, the intent goes straight to that package, with no chooser.
        Intent amap = shadowOf(app).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", amap.getPackage());
        // no mode given: driving (2)
        assertEquals("2", amap.getData().getQueryParameter("t"));
        assertEquals("故宫", amap.getData().getQueryParameter("dname"));

        install("com.sogou.map.android.maps");
        // Once a second map app is installed, the phone opens the chooser and passes the route as
        // string extras.
        fromWatch("/action/onebox/navigation", ROUTE);
        Intent choose = shadowOf(app).getNextStartedActivity();
        assertEquals(ThirdPartyMapChooseActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals("39.92", choose.getStringExtra("endLat"));

        // The chooser is built from the very intent the phone started, so it reads the same
        // extras.
        ThirdPartyMapChooseActivity chooser = Robolectric.buildActivity(ThirdPartyMapChooseActivity.class, choose)
                .setup().get();
        // the installed map apps in ThirdPartyMapIntents' order: Amap, then Sogou
        findList(chooser.getWindow().getDecorView()).performItemClick(null, 1, 1);
        Intent sogou = shadowOf(chooser).getNextStartedActivity();
        assertEquals("com.sogou.map.android.maps", sogou.getPackage());
        assertEquals("39.92,116.39(故宫)", sogou.getData().getQueryParameter("to"));
    }

    /**
     * Depth-first search that returns the first ListView in pre-order, or null if the tree has
     * none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void phoneNumberIsCalled() {
        // The body is a JSON string literal, so the number arrives wrapped in quotes.
        fromWatch("/action/onebox/phone", "\"10086\"");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void pageOpensInTheBrowserOnlyOnceScreensMayShowFromTheBackground() {
        // Without the overlay permission, the phone sends the user to the system screen that
        // grants it, instead of opening the page.
        ShadowSettings.setCanDrawOverlays(false);
        fromWatch("/action/onebox/open_on_phone", "\"https://watch.example/pages/intro\"");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        fromWatch("/action/onebox/open_on_phone", "\"https://watch.example/pages/intro\"");
        // With the permission granted, the same message opens the in-app browser with the URL as
        // its "url" extra.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://watch.example/pages/intro", browser.getStringExtra("url"));
    }
}
