package com.torsazo.companion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.torsazo.companion.setting.CompanionSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

import speech.sdk.AccountInfo2;
import speech.sdk.AccountPrefsStore;
import speech.sdk.SignatureDigests;

@RunWith(RobolectricTestRunner.class)
public class TicwearWatchMainActivityTest extends WatchTestBase {

    /** Logged in and paired, with the stand-in watch connected: the launcher opens the main screen. */
    private void startFromTheLauncher() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.CAMERA, Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.BLUETOOTH);
        AccountInfo2 account = new AccountInfo2();
        account.accountId = "account-1";
        AccountPrefsStore.save(account);
        CompanionSetting.setStartedFlag(app);
        CompanionSetting.setDeviceName("Ticwatch 3");
        host.start(new Intent(app, StartEntry.class));
        host.idle(1000);
        assertTrue(host.top() instanceof TicwearWatchMainActivity);
    }

    @Test
    public void theHeaderShowsTheWatchItsBatteryAndItsLink() throws Exception {
        startFromTheLauncher();
        idleUntil(() -> watch.messages.stream()
                .anyMatch(m -> m.getKey().equals("/companion/sync_wear_battery")));
        String pkg = app.getPackageName();
        watch.sendMessage("/companion/sync_wear_battery", "80".getBytes(StandardCharsets.UTF_8),
                pkg, SignatureDigests.getAppKey(app, pkg).signature);
        idleUntil(() -> host.screenTexts().contains("Battery 80%"));
        assertTrue(host.screenTexts().contains("Ticwatch 3"));
        assertTrue(host.screenTexts().contains("connected"));

        watch.disconnect();
        idleUntil(() -> host.screenTexts().contains("disconnected"));
    }

    @Test
    public void findWatchFromTheMoreMenuReachesTheWatch() throws Exception {
        startFromTheLauncher();
        android.support.v7.widget.PopupMenu more =
                ReflectionHelpers.getField(host.top(), "mPopupMenu");
        more.getMenu().performIdentifierAction(R.id.find_watch, 0);
        idleUntil(() -> watch.messages.stream().anyMatch(m -> m.getKey().equals("/companion/find_watch")));
    }
}
