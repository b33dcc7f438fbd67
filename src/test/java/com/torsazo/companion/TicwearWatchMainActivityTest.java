package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;

import com.torsazo.companion.music.ui.MusicCenterActivity;
import com.torsazo.companion.ConstantsProto;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.harness.Host;
import com.torsazo.companion.ticpay.ui.PaymentCenterActivity;
import com.torsazo.companion.watchface.NewWatchFaceActivity;
import com.torsazo.stub.watch.WatchSystem;
import com.torsazo.stubs.BindServer;
import com.torsazo.companion.weather.WeatherLocationActivity;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.watch.apps.recorder.RecorderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import speech.sdk.CardData;

import speech.sdk.AccountInfo2;
import speech.sdk.AccountPrefsStore;
import speech.sdk.SignatureDigests;

@RunWith(RobolectricTestRunner.class)
public class TicwearWatchMainActivityTest extends WatchTestBase {

    /**
     * Logged in and paired, with the stand-in watch connected (it reports its model, and NFC or
     * none): the launcher opens the main screen.
     */
    private void startFromTheLauncher(String model, boolean nfc) throws Exception {
        // The launcher's start permissions, plus BLUETOOTH.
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
        String pkg = app.getPackageName();
        // The WatchSystem answers for the watch with the app's package and signing digest, the
        // model and the NFC flag; the object itself is not kept.
        new WatchSystem(watch, pkg, SignatureDigests.getAppKey(app, pkg).signature, model, nfc);
        // The launcher is started only after the phone has stored this model and NFC flag, as the
        // main screen's cards follow them.
        idleUntil(() -> model.equals(CompanionSetting.getWearModel())
                && CompanionSetting.getWearHasNfcFeature() == nfc);
        host.start(new Intent(app, StartEntry.class));
        host.idle(1000);
        assertTrue(host.top() instanceof TicwearWatchMainActivity);
    }

    @Test
    public void theHeaderShowsTheWatchItsBatteryAndItsLink() throws Exception {
        startFromTheLauncher("Ticwatch 3", false);
        // The battery text arrives from the watch after connecting, so it is awaited before the
        // other header texts are checked.
        idleUntil(() -> host.screenTexts().contains("Battery 80%"));
        assertTrue(host.screenTexts().contains("Ticwatch 3"));
        assertTrue(host.screenTexts().contains("connected"));

        // Dropping the watch side makes the header change to disconnected.
        watch.disconnect();
        idleUntil(() -> host.screenTexts().contains("disconnected"));
    }

    @Test
    public void deleteWatchUnbindsTheWatchByItsReportedId() throws Exception {
        BindServer.start();
        startFromTheLauncher("Ticwatch 3", false); // the watch reports its id; no session, as the app unbinds then
        BindServer.bound.put(WATCH, new ConstantsProto.BindInfo()); // as the setup bound it
        host.click("more");
        host.click("Delete watch");
        host.click(app.getString(R.string.cancel));
        host.elapse(1000); // nothing is unbound until the user confirms
        assertTrue(BindServer.bound.containsKey(WATCH));
        host.click("more");
        host.click("Delete watch");
        host.click(app.getString(R.string.confirm));
        // After the confirm, the bind server's entry for the watch's reported id is removed.
        idleUntil(() -> !BindServer.bound.containsKey(WATCH));
    }

    @Test
    public void findWatchFromTheMoreMenuReachesTheWatch() throws Exception {
        startFromTheLauncher("Ticwatch 3", false);
        idleUntil(() -> host.screenTexts().contains("connected")); // the item is on while connected
        PopupMenu more = ReflectionHelpers.getField(host.top(), "mPopupMenu");
        more.getMenu().performIdentifierAction(R.id.find_watch, 0);
        // The ping is checked on the watch's side as a message on the find_watch path.
        idleUntil(() -> watch.messages.stream().anyMatch(m -> m.getKey().equals("/companion/find_watch")));
    }

    /**
     * Every card of the grid opens its screen: the first six on the main screen, the rest under
     * "more". A watch with LTE and NFC (as it reports its model and features) shows all 14.
     */
    @Test
    public void eachCardOpensItsScreen() throws Exception {
        startFromTheLauncher("Ticwatch 3 LTE", true);
        // Cards whose title is mapped here must open that activity, and any other title must open
        // the in-app browser; both payment card titles open the same centre.
        Map<Integer, Class<?>> screens = new HashMap<>();
        screens.put(R.string.item_watchface_center, NewWatchFaceActivity.class);
        screens.put(R.string.item_glance_center, CardManageActivity.class);
        screens.put(R.string.label_music_manager, MusicCenterActivity.class);
        screens.put(R.string.item_notification_center, NotificationActivity.class);
        screens.put(R.string.item_weather_center, WeatherLocationActivity.class);
        screens.put(R.string.item_recorder, RecorderActivity.class);
        screens.put(R.string.label_bus_card, PaymentCenterActivity.class);
        screens.put(R.string.label_bank_card, PaymentCenterActivity.class);
        List<CardData> cards = TicwearMainUIHelper.getTicwearItems(app);
        // The LTE model with NFC gives 14 cards.
        assertEquals(14, cards.size());
        for (int i = 0; i < cards.size(); i++) {
            // The main screen is remembered so that each card's screens can be unwound back to it.
            Activity main = host.top();
            // Cards from index 6 on are reached through the more control; for example, i = 6, the
            // seventh card, needs that click first.
            if (i >= 6) {
                host.click("content_more");
            }
            host.click(app.getString(cards.get(i).titleResId));
            Class<?> expected = screens.getOrDefault(cards.get(i).titleResId, BrowserActivity.class);
            // The card's title is the assertion message, so a failure names the card.
            assertEquals(app.getString(cards.get(i).titleResId), expected, host.top().getClass());
            // Finishes whatever is above the main screen, one activity or more, settling after
            // each finish, until main is on top again.
            while (host.top() != main) {
                host.top().finish();
                host.settle();
            }
        }
    }

    @Test
    public void disconnectFromTheMoreMenuDropsTheLink() throws Exception {
        startFromTheLauncher("Ticwatch 3", false);
        idleUntil(() -> host.screenTexts().contains("connected"));
        PopupMenu more = ReflectionHelpers.getField(host.top(), "mPopupMenu");
        // Disconnect is fired through the popup's item directly.
        more.getMenu().performIdentifierAction(R.id.disconnect_device, 0);
        idleUntil(() -> host.screenTexts().contains("disconnected"));
        // The transmission client is no longer connected, and find-watch is disabled along with
        // it.
        assertFalse(TransmitionClient.getInstance().isConnected());
        assertFalse(more.getMenu().findItem(R.id.find_watch).isEnabled());
    }

    /** Deleting a connected watch resets it and forgets it: the next start pairs anew. */
    @Test
    public void deleteFromTheMoreMenuResetsAndForgetsTheWatch() throws Exception {
        startFromTheLauncher("Ticwatch 3", false);
        PopupMenu more = ReflectionHelpers.getField(host.top(), "mPopupMenu");
        // Delete on a connected watch first shows a dialog with the connected-watch message.
        more.getMenu().performIdentifierAction(R.id.delete_device, 0);
        assertTrue(Host.texts(host.dialog().getWindow().getDecorView())
                .contains(app.getString(R.string.delete_device_connect_msg)));
        host.click(app.getString(R.string.confirm));
        // Confirming sends factory_reset to the watch.
        idleUntil(() -> watch.messages.stream()
                .anyMatch(m -> m.getKey().equals("/companion/factory_reset")));
        // No activity is left, and the phone is back to first setup with an empty device name, so
        // the next start pairs again.
        assertTrue(host.top() == null);
        assertTrue(CompanionSetting.isFirstSetup(app));
        assertEquals("", CompanionSetting.getDeviceName());
    }
}
