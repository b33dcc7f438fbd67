package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.torsazo.harness.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speech.sdk.AppChecker;
import speech.sdk.DebugFlags;
import speech.sdk.Logger2;
import speech.sdk.NetworkConfig;
import speech.sdk.RegionUtils;
import speech.sdk.SharedPrefs;

/**
 * The debug screen: its switches set what the code reads (the speech server, debug logging, the
 * region); the stored ones (test mode, the bus-card test mode) show again when it reopens.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
    private final Host host = new Host();

    /** The row of label, scrolled into view (the lower rows start off screen). */
    private View row(String label) {
        ListView list = host.top().findViewById(R.id.debug_lv);
        int position = 0;
        while (!label.equals(list.getItemAtPosition(position))) {
            position++;
        }
        list.setSelection(position);
        host.idle(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row of label (the screen's title has the same text as one row). */
    private void tap(String label) {
        View row = row(label);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        host.settle();
    }

    private boolean checked(String label) {
        return ((Switch) row(label).findViewById(R.id.debug_switch)).isChecked();
    }

    @Test
    public void switchesSetWhatTheCodeReadsAndStoredOnesStay() {
        boolean logging = Logger2.isEnabled();
        try {
            WatchTestBase.settleStart(host);
            host.start(new Intent(host.app(), DebugActivity.class));
            tap("开发服务器");
            assertEquals("http://dev.devhost.example", NetworkConfig.getServerUrl());
            tap("调试模式");
            assertTrue(DebugFlags.debugMode && Logger2.isEnabled());
            tap("调试模式");
            assertFalse(Logger2.isEnabled());
            tap("海外版本");
            assertTrue(RegionUtils.isOversea() && AppChecker.isOversea(host.app()));
            tap("测试模式");
            tap("交通卡测试模式");

            host.back();
            host.start(new Intent(host.app(), DebugActivity.class));
            assertTrue(checked("测试模式") && checked("交通卡测试模式") && checked("开发服务器"));
            assertTrue(RegionUtils.isTestMode(host.app()));
            assertTrue(SharedPrefs.getBooleanPreference(host.app(), "ticpay", "bus_card_test_mode", false));
            tap("交通卡测试模式");
            assertFalse(SharedPrefs.getBooleanPreference(host.app(), "ticpay", "bus_card_test_mode", false));
        } finally {
            DebugFlags.devServer = false;
            DebugFlags.debugMode = false;
            Logger2.setEnabled(logging);
        }
    }
}
