package com.torsazo.companion.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torsazo.companion.PushAdActivity;
import com.torsazo.companion.StartEntry;
import com.torsazo.companion.TicwearWatchMainActivity;
import com.torsazo.companion.operation.PopUpMananger;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.harness.Host;
import com.torsazo.harness.ShadowSystemDownloads;
import com.torsazo.stubs.UpdateServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

import speech.sdk.AccountInfo2;
import speech.sdk.AccountPrefsStore;
import speech.sdk.AppContext;
import speech.sdk.OldTracker;
import speech.sdk.PhoneAnalytics;
import speech.sdk.UpdateChecker;

/**
 * The phone app's update: the launcher's check against the update server queues the update pop-up,
 * the main screen's next start shows it with the version and change log, and "later" puts that
 * version off.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePopUpTest {
    private static final byte[] APK = "companion apk".getBytes(StandardCharsets.UTF_8);
    private final Host host = new Host();
    private int current;

    @Before
    public void setUp() throws Exception {
        // as App.onCreate does
        AppContext.init(host.app());
        ReflectionHelpers.setStaticField(OldTracker.class, "instance", null);
        OldTracker.init(PhoneAnalytics.getInstance(host.app()));
        // a new process: new singletons
        ReflectionHelpers.setStaticField(UpdateChecker.class, "instance", null);
        ReflectionHelpers.setStaticField(OtaUpdateManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PopUpMananger.class, "instance", null);
        UpdateServer.start();
        UpdateServer.withdraw();
        current = host.app().getPackageManager().getPackageInfo(host.app().getPackageName(), 0).versionCode;
    }

    private static void release(int number, String version, String changeLog) {
        UpdateServer.release("updates.example", "{\"app\":\"mecury_companion\",\"number\":" + number
                + ",\"version\":\"" + version + "\",\"changeLog\":\"" + changeLog + "\"}", APK);
    }

    /** Lets the update checks that are running end, and their answers reach the main thread. */
    private void finishChecks() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(UpdateChecker.class.getName())) {
                thread.join(10000);
            }
        }
        host.settle();
    }

    /** The main screen's onResume. */
    private void showPopUps() throws InterruptedException {
        PopUpMananger.getInstance().setPopUpsEnabled(true);
        PopUpMananger.getInstance().showPopUps(host.app(), new Handler(Looper.getMainLooper()));
        finishChecks();
    }

    /** The user opens the app: the launcher, logged in and paired, hands on to the main screen. */
    private void launch() throws InterruptedException {
        host.start(new Intent(host.app(), StartEntry.class));
        host.idle(1000);
        finishChecks();
    }

    /** Logged in, a newer version released: the main screen's second start pops its update up. */
    private void popUp() throws Exception {
        shadowOf(host.app()).grantPermissions(ReflectionHelpers.<String[]>getStaticField(StartEntry.class, "MUST_PERMISSIONS"));
        shadowOf(host.app()).grantPermissions(
                ReflectionHelpers.<String[]>getStaticField(TicwearWatchMainActivity.class, "MUST_PERMISSIONS"));
        AccountInfo2 account = new AccountInfo2();
        account.accountId = "account-1";
        AccountPrefsStore.save(account);
        CompanionSetting.setStartedFlag(host.app());
        CompanionSetting.setFirstOpen(true);
        release(current + 1, "2.1.0", "Faster sync with the watch");
        // the launcher's daily check queues the pop-up; the main screen's next start shows it
        launch();
        assertTrue(host.top() instanceof TicwearWatchMainActivity);
        host.back();
        launch();

        assertTrue(host.top() instanceof PushAdActivity);
    }

    @Test
    public void aNewerVersionPopsUpWithItsChangeLogAndLaterPutsItOff() throws Exception {
        popUp();
        String texts = host.screenTexts().toString();
        assertTrue(texts, texts.contains("2.1.0") && texts.contains("Faster sync with the watch"));
        host.click("Later");
        assertFalse(host.top() instanceof PushAdActivity);

        // the next day's check finds the same version, put off
        UpdateChecker.getInstance(host.app()).requestUpdate(true);
        finishChecks();
        showPopUps();
        assertEquals("", CompanionSetting.getPopUpList());
        assertFalse(host.top() instanceof PushAdActivity);
    }

    @Test
    public void onlyAVersionNewerThanTheInstalledOneAndNotPutOffIsQueued() throws Exception {
        UpdateChecker checker = UpdateChecker.getInstance(host.app());
        release(current, "2.0.0", "The installed one");
        checker.requestUpdate(true);
        finishChecks();
        assertEquals("", CompanionSetting.getPopUpList());

        release(current + 1, "2.1.0", "Put off");
        checker.setNoticeEnabled(current + 1, false);
        checker.requestUpdate(true);
        finishChecks();
        assertEquals("", CompanionSetting.getPopUpList());

        release(current + 2, "2.2.0", "Newer than the one put off");
        checker.requestUpdate(true);
        finishChecks();
        assertEquals("4", CompanionSetting.getPopUpList());
    }

    /** "Update now": the system's download service fetches the package, and the app asks to install it. */
    @Test
    public void updateNowEndsInTheInstallPrompt() throws Exception {
        popUp();
        host.click("Update now");
        ShadowSystemDownloads.completePending(host.app());
        host.waitFor(null, () -> !host.outside.isEmpty());
        assertEquals("application/vnd.android.package-archive", host.outside.get(0).getType());
    }
}
