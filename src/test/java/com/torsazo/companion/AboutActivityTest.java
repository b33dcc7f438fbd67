/*
 * Opens the About screen on the harness host, taps two of its rows and checks the browser intent
 * each one starts. The forum row passes its URL with can_goback set true, while the legal notices
 * row passes its URL and no can_goback extra at all.
 */
package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torsazo.harness.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * About: its rows open the vendor's pages in the app's browser; only the legal page can't go back.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void rowsOpenTheirPagesInTheBrowser() {
        Host host = new Host();
        // Runs WatchTestBase's start-up settling on this host before the About screen starts, as
        // this class does not extend that base.
        com.torsazo.companion.WatchTestBase.settleStart(host);
        host.start(new Intent(host.app(), AboutActivity.class));
        host.click("Forum");
        assertTrue(host.top() instanceof BrowserActivity);
        assertEquals("http://bbs.vendor.example/", host.top().getIntent().getStringExtra("url"));
        assertTrue(host.top().getIntent().getBooleanExtra("can_goback", false));
        // Back closes the browser so the About screen is on top again and its second row can be
        // clicked.
        host.back();
        host.click("Legal notices");
        assertEquals("http://vendor.example/notices.html", host.top().getIntent().getStringExtra("url"));
        // hasExtra rather than getBooleanExtra with a false default, because that default would
        // also pass if the extra were put as false; this checks the extra is absent.
        assertFalse(host.top().getIntent().hasExtra("can_goback"));
    }
}
