package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;

import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.harness.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import speech.sdk.AccountInfo2;
import speech.sdk.AccountPrefsStore;

/**
 * Find watch from the main screen's more menu: the watch rings until the user stops it (the watch
 * hears the end) or for 30 s; a second tap while it rings sends no second ping.
 */
@RunWith(RobolectricTestRunner.class)
public class FindWatchTest extends WatchTestBase {

    /**
     * Counts the watch's messages with the given path, holding the watch's lock while the list is
     * streamed.
     */
    private long sent(String path) {
        synchronized (watch) {
            return watch.messages.stream().filter(m -> m.getKey().equals(path)).count();
        }
    }

    @Test
    public void theWatchRingsUntilStoppedOrForThirtySeconds() throws Exception {
        // logged in and paired, with the app's permissions: the launcher opens the main screen
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.CAMERA, Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.BLUETOOTH);
        // A saved account with an id, the started flag and a device name make the launcher go
        // straight to the main screen.
        AccountInfo2 account = new AccountInfo2();
        account.accountId = "account-1";
        AccountPrefsStore.save(account);
        CompanionSetting.setStartedFlag(app);
        CompanionSetting.setDeviceName("Ticwatch 3");
        host.start(new Intent(app, StartEntry.class));
        host.idle(1000);
        // Reads the activity's popup menu field by reflection so that items can be fired without
        // opening the menu on screen.
        PopupMenu more = ReflectionHelpers.getField(host.top(), "mPopupMenu");
        // The item is enabled only while the watch is connected, so this also waits for the link.
        idleUntil(() -> more.getMenu().findItem(R.id.find_watch).isEnabled()); // on while connected
        more.getMenu().performIdentifierAction(R.id.find_watch, 0);
        host.settle();
        Dialog ringing = host.dialog();
        assertTrue(Host.texts(ringing.getWindow().getDecorView()).contains("The watch is ringing…"));
        // A second tap while the ringing dialog shows; the count of 1 asserted below proves it
        // sent no second ping.
        more.getMenu().performIdentifierAction(R.id.find_watch, 0);
        // Stopping sends find_watch_end and closes the dialog.
        host.click("confirm_submit");
        idleUntil(() -> sent("/companion/find_watch_end") == 1);
        assertEquals(1, sent("/companion/find_watch"));
        assertFalse(ringing.isShowing());

        more.getMenu().performIdentifierAction(R.id.find_watch, 0);
        host.settle();
        // The new ring shows the same dialog object again.
        assertTrue(ringing.isShowing());
        idleUntil(() -> sent("/companion/find_watch") == 2);
        // Advances 30 s of looper time, after which the ring has closed its dialog by itself.
        host.idle(30000);
        assertFalse(ringing.isShowing());
        assertEquals(1, sent("/companion/find_watch_end"));
    }
}
