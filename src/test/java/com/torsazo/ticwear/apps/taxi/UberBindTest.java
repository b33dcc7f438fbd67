package com.torsazo.ticwear.apps.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.magic.MagicActivity;
import com.torsazo.companion.magic.taxi.uber.MagicUberBindActivity;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.harness.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import speech.sdk.AccountPrefs;

/**
 * Uber, from the taxi screen: binding opens the authorization page the server gives; once bound,
 * the taxi screen's check records it and the Uber row offers unbinding, which clears the binding
 * on the server and here.
 */
@RunWith(RobolectricTestRunner.class)
public class UberBindTest {
    private Host host;

    /** The app has started and is signed in. */
    @Before
    public void signedIn() {
        stubs.Servers.startAll();
        host = new Host();
        com.torsazo.companion.WatchTestBase.settleStart(host);
        AccountPrefs.getInstance(host.app()).setSessionId("session-uber");
    }

    @Test
    public void bindOpensTheAuthorizationPageAndUnbindClearsIt() throws Exception {
        AccountPrefs.getInstance(host.app()).setPhoneNumber("13800001234");
        host.start(new Intent(host.app(), MagicActivity.class));
        host.click("uber_bond");
        host.click("bind_btn");
        for (int i = 0; i < 300 && !(host.top() instanceof BrowserActivity); i++) {
            host.idle(10);
            Thread.sleep(10);
        }
        String page = host.top().getIntent().getStringExtra("url");
        assertTrue(page, page.startsWith("https://api.example/taxi/uber/authorize?token=session-uber"));
        try (InputStream in = ((HttpURLConnection) new URL(page).openConnection()).getInputStream()) {
            in.readAllBytes(); // the user allows the binding on the page
        }

        // back on the taxi screen, its check finds the binding; the Uber row now opens unbinding
        host.start(new Intent(host.app(), MagicActivity.class));
        for (int i = 0; i < 300 && !CompanionSetting.getUberBind(); i++) {
            host.idle(10);
            Thread.sleep(10);
        }
        host.click("uber_bond");
        host.click("unbind_btn");
        for (int i = 0; i < 300 && CompanionSetting.getUberBind(); i++) {
            host.idle(10);
            Thread.sleep(10);
        }
        assertEquals(false, CompanionSetting.getUberBind());
    }

    /** The user leaves the bind screen, then the unbind screen, before the server answers. */
    @Test
    public void answersAfterTheScreenIsLeftAreDropped() throws Exception {
        AtomicBoolean answered = new AtomicBoolean();
        CompanionApplication.getInstance().appRequestQueue.addRequestFinishedListener(request -> answered.set(true));
        for (String button : new String[]{"bind_btn", "unbind_btn"}) {
            CompanionSetting.setUberBind(button.equals("unbind_btn"));
            FragmentActivity screen = (FragmentActivity) host.start(new Intent(host.app(), MagicUberBindActivity.class));
            answered.set(false);
            screen.findViewById(button.equals("bind_btn") ? R.id.bind_btn : R.id.unbind_btn).performClick();
            // the answer waits on the main looper until the screen's fragment is gone
            screen.getSupportFragmentManager().beginTransaction()
                    .remove(screen.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
            host.waitFor(null, answered::get);
            host.back();
        }
    }
}
