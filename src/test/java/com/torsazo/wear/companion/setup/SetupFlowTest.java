package com.torsazo.wear.companion.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.torsazo.companion.GuideActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.StartEntry;
import com.torsazo.companion.TicwearWatchMainActivity;
import com.torsazo.companion.WatchTestBase;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.harness.CameraLink;
import com.torsazo.harness.WatchLink;
import com.torsazo.stub.watch.WatchSetup;
import com.torsazo.stub.watch.WatchSystem;
import com.torsazo.stubs.BindServer;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import speech.sdk.AccountInfo2;
import speech.sdk.AccountPrefsStore;
import speech.sdk.SignatureDigests;
import speech.sdk.StartupHelper;
import stubs.AccountServer;

/**
 * Pairing and first setup with the stand-in watch: the phone scans the watch's QR code, bonds
 * (the system bonds with the watch in range), connects, and walks the setup pages, each of which
 * tells the watch its choice.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest extends WatchTestBase {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The QR payload is a URL whose query carries the URL-encoded device name, the Bluetooth
     * address to bond with, and the version name and number.
     */
    private static final String PAIR = "http://qr.example/pair?deviceName=Ticwatch%203"
            + "&deviceAddress=" + ADDRESS + "&versionName=2.0&versionNumber=13002";

    /** The watch is on, but not paired: the user pairs it. */
    @Override
    public void connectWatch() throws Exception {
        app = host.app();
        speech.sdk.AppContext.init(app);
        settleStart(host);
        // The transmission client is marked disconnected before the link is installed, so setup
        // starts from an unconnected phone.
        TransmitionClient.getInstance().setIsConnected(false);
        WatchLink.install();
        watch = WatchLink.startWatch(ADDRESS, "Ticwatch 3", WATCH);
        String pkg = app.getPackageName();
        new WatchSetup(watch, pkg, SignatureDigests.getAppKey(app, pkg).signature);
        // Granted up front so the scanner screen is not stopped at a camera permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Lets the clock run with real time until the condition holds. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        host.waitFor(null, () -> {
            // Each poll advances the host by 100 ms before checking, so timers and posted work
            // from the screens can fire while the test waits; waitFor decides when to give up.
            host.idle(100);
            return condition.getAsBoolean();
        });
    }

    /** The system's bond broadcasts for a device out of range. */
    private void bond(BluetoothDevice device, int... states) {
        for (int state : states) {
            // The shadow state is set before each broadcast, so a receiver that reads the device's
            // bond state sees the same value the broadcast carries, in the given order.
            shadowOf(device).setBondState(state);
            host.broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }
    }

    private SettingsFragment settings() {
        // Expects a ScanQrActivity on top, otherwise the cast throws. It returns null while
        // another fragment fills the container, which the until conditions rely on while pairing
        // is in progress.
        Fragment shown = ((ScanQrActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        return shown instanceof SettingsFragment ? (SettingsFragment) shown : null;
    }

    private View pageView() {
        SettingsFragment settings = settings();
        // The page on screen is the adapter item at the ViewPager's current index. Its view is
        // returned so that lookups stay inside it, since other pages reuse the same ids.
        return settings.getFragmentAdapter().getItem(settings.getViewPager().getCurrentItem()).getView();
    }

    /** Clicks a view of the setup page on screen (other pages have views of the same ids). */
    private void clickOnPage(int id) {
        pageView().findViewById(id).performClick();
        // Settles after the click so that any page change has completed before the next page()
        // check.
        host.settle();
    }

    private String page() {
        SettingsFragment settings = settings();
        return settings.getFragmentAdapter().getItem(settings.getViewPager().getCurrentItem())
                .getClass().getSimpleName();
    }

    private String sent(String path) {
        // Synchronised on the watch because the link's thread appends messages. The scan runs
        // newest first, so the last value sent on a path wins, and null means nothing has been
        // sent on it yet.
        synchronized (watch) {
            for (int i = watch.messages.size() - 1; i >= 0; i--) {
                if (watch.messages.get(i).getKey().equals(path)) {
                    return new String(watch.messages.get(i).getValue(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /** Waits for the watch to have received value on path (messages go on the link's thread). */
    private void assertSent(String path, String value) throws InterruptedException {
        until(() -> value.equals(sent(path)));
    }

    private void watchSays(String path) throws Exception {
        String pkg = app.getPackageName();
        watch.sendMessage(path, new byte[0], pkg, SignatureDigests.getAppKey(app, pkg).signature);
    }

    /** Scans the watch's code, and the system bonds the phone with it. */
    private void scanAndBond() throws Exception {
        // The app's client has to be connected to the link before the scan starts pairing over it.
        until(() -> com.torsazo.companion.TorsazoClient.getInstance(app).isConnected());
        host.start(new Intent(app, ScanQrActivity.class));
        CameraLink.show(host.top(), PAIR);
        host.settle();
    }

    @Test
    public void qrPairingConnectsAndEachSetupChoiceReachesTheWatchWhichIsBoundAtTheEnd() throws Exception {
        // Marks setup as not yet started, so this run is treated as the first setup.
        CompanionSetting.setNotStarted(app);
        StartupHelper.init(app); // as the launcher does: the receiver of the watch's details
        BindServer.start();
        String pkg = app.getPackageName();
        new WatchSystem(watch, pkg, SignatureDigests.getAppKey(app, pkg).signature, "Ticwatch 3", true);
        scanAndBond();
        until(() -> settings() != null && TransmitionClient.getInstance().isConnected());
        assertEquals("Ticwatch 3", CompanionSetting.getDeviceName());
        assertEquals("PairSuccessFragment", page());

        clickOnPage(R.id.reset_btn);
        assertEquals("ChooseCountryFragment", page());
        View countries = pageView();
        ((android.widget.TextView) countries.findViewById(R.id.country_search_edit)).setText("China");
        // Typing filters the country list asynchronously, so the test waits until the row shows
        // the searched name before clicking it.
        until(() -> countries.findViewById(R.id.country_name) != null && "China".contentEquals(
                ((android.widget.TextView) countries.findViewById(R.id.country_name)).getText()));
        countries.findViewById(R.id.country_layout).performClick();
        clickOnPage(R.id.save);
        assertEquals("ChooseLanguageFragment", page());
        clickOnPage(R.id.save);
        // The five choices are only checked after the language page's save. Units, temperature and
        // date format were never touched, so these are the values the pages send untouched.
        assertSent("/setup/msg_country", "China");
        assertSent("/setup/msg_language", "english");
        assertSent("/setup/msg_units", "metric");
        assertSent("/setup/msg_temperature", "celsius");
        assertSent("/setup/msg_date_format", "yyyy-MM-dd");

        assertEquals("HandChooseFragment", page());
        // Tag 1 is the right-hand option, which the watch receives as "0". The second next_btn
        // click then sends the crown choice.
        pageView().findViewWithTag(1).performClick(); // the right hand
        clickOnPage(R.id.next_btn);
        assertSent("/setup/msg_hand", "0");
        clickOnPage(R.id.next_btn);
        assertSent("/setup/msg_crown", "1");

        assertEquals("SecretCreateFragment", page());
        clickOnPage(R.id.confirm_btn);
        until(() -> sent("/setup/msg_set_password") != null);
        // the user draws the pattern on the watch, while the drawing page's client connects and
        // starts listening for the watch's answer
        host.elapse(2000);
        watchSays("/setup/msg_done_set_password");
        until(() -> pageView().findViewById(R.id.confirm_btn).isEnabled());
        clickOnPage(R.id.confirm_btn);
        assertEquals("SyncReadyFragment", page());
        clickOnPage(R.id.confirm_btn);
        until(() -> sent("/setup/msg_start_sync") != null);
        assertEquals("SyncStartFragment", page());

        // First setup ends only when the watch reports that its sync is done, and only after that
        // is binding expected.
        until(() -> !CompanionSetting.isFirstSetup(app)); // the watch says its sync is done
        until(() -> BindServer.bound.containsKey(WATCH)); // by the id in the watch's details

        clickOnPage(R.id.confirm_btn);
        // The last confirm finishes the setup screens, leaving no activity on top.
        assertTrue(host.top() == null);
        assertFalse(CompanionSetting.isFirstSetup(app));
    }

    /** A call to the account server stand-in, as another phone of the user makes it. */
    private static JSONObject account(String path, JSONObject body) throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL("https://api.example/account/" + path)
                .openConnection();
        // A null body sends a plain GET. Writing a body with setDoOutput makes HttpURLConnection
        // send it as a POST.
        if (body != null) {
            call.setDoOutput(true);
            call.getOutputStream().write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        return JSON.parseObject(new String(call.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void restoringSendsTheAccountsBackupToTheWatch() throws Exception {
        AccountServer.start();
        String email = "restore@mail.example";
        JSONObject user = new JSONObject();
        user.put("email", email);
        user.put("password", "secret1");
        user.put("captcha", account("captcha?type=register&account=" + email, null)
                .getJSONObject("result").getString("captcha"));
        account("user/register", user);
        String session = account("user/login", user).getJSONObject("result").getString("sessionId");
        JSONObject backup = new JSONObject();
        backup.put("session_id", session);
        backup.put("setting", "{\"language\":\"chinese\",\"country\":\"China\",\"units\":\"metric\","
                + "\"deviceName\":\"Old watch\",\"time\":0}");
        account("setting", backup);
        // Storing the session locally lets the phone's restore page fetch that backup.
        AccountPrefsStore.setSessionId(session);

        scanAndBond();
        until(() -> settings() != null && TransmitionClient.getInstance().isConnected());
        clickOnPage(R.id.restore_btn);
        assertEquals("RestoreBackupFragment", page());
        until(() -> pageView().findViewById(R.id.backup_layout).getVisibility() == View.VISIBLE);
        // The backup layout is only shown once the backup has loaded, so the device name is read
        // after that wait.
        assertEquals("Old watch", ((TextView) pageView().findViewById(R.id.device_name)).getText().toString());
        clickOnPage(R.id.confirm_btn);
        clickOnPage(R.id.skip);
        assertEquals("SyncReadyFragment", page());
        clickOnPage(R.id.confirm_btn);
        until(() -> sent("/setup/msg_sync_settings") != null);
        // The watch receives the backup's language and country, not the values a fresh setup would
        // send.
        JSONObject sent = JSON.parseObject(sent("/setup/msg_sync_settings"));
        assertEquals("chinese", sent.getString("language"));
        assertEquals("China", sent.getString("country"));
    }

    /** The user picks the nearest device that discovery found. */
    private void pick() throws Exception {
        // Waits for discovery to list a device, since the first_bt row only shows once one has
        // been found.
        until(() -> host.find("first_bt").isShown());
        host.click("first_bt");
        host.idle(100);
    }

    private Fragment setupPage() {
        // Expects a SetupActivity on top, otherwise the cast throws.
        return ((SetupActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Pairing without a QR code: the Ticwatch 1 code opens discovery, the user picks the watch. */
    @Test
    public void pairingByDiscoveryConnectsAndOpensTheSettings() throws Exception {
        until(() -> com.torsazo.companion.TorsazoClient.getInstance(app).isConnected());
        host.start(new Intent(app, ScanQrActivity.class));
        // This code does not carry a device address, so the phone opens device discovery instead
        // of bonding directly.
        CameraLink.show(host.top(), "http://qr.example/api/qrdownload/kehuduan");
        host.settle();
        assertTrue(setupPage() instanceof ScanDeviceFragment);
        pick();
        assertTrue(setupPage() instanceof ConnectDeviceFragment);
        // Once connected, the flow returns to ScanQrActivity with the settings pages showing.
        until(() -> host.top() instanceof ScanQrActivity && settings() != null);
        assertTrue(TransmitionClient.getInstance().isConnected());
    }

    @Test
    public void aFailedBondEndsOnThePairingFailedPage() throws Exception {
        host.start(new Intent(app, SetupActivity.class).putExtra("pair_new_device", true));
        // a device nearer than the watch, out of range of a bond: the system takes its request
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setCreatedBond(true);
        host.broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -30));
        pick();
        // One bonding state followed by repeated "none" states, so the page gives up on the bond
        // and ends on the pairing-failed page.
        bond(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_NONE,
                BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_NONE);
        until(() -> setupPage() instanceof PairingFailedFragment);
    }

    /**
     * From the launcher, logged in with no watch set up: a first-generation watch (its code opens
     * discovery) reports its version on pairing (the phone asks until it has), and an older one
     * goes on to the guide, whose start opens the main screen.
     */
    @Test
    public void aFirstGenerationWatchReportsItsVersionThenTheGuideOpensTheMainScreen() throws Exception {
        // Every runtime permission the launcher path may ask for is granted up front, so no prompt
        // interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.BLUETOOTH);
        AccountInfo2 account = new AccountInfo2();
        account.accountId = "account-1";
        // A saved account id makes the launcher treat the user as logged in.
        AccountPrefsStore.save(account);
        until(() -> com.torsazo.companion.TorsazoClient.getInstance(app).isConnected());
        host.start(new Intent(app, StartEntry.class));
        host.idle(1000);
        CameraLink.show(host.top(), "http://qr.example/api/qrdownload/kehuduan");
        host.settle();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setName("Ticwatch 007D");
        String pkg = app.getPackageName();
        new WatchSystem(watch, pkg, SignatureDigests.getAppKey(app, pkg).signature, "Ticwatch", false)
                .versionNumber = 13000;
        pick();
        until(() -> host.top() instanceof GuideActivity);
        // Reaching the guide proves the phone asked for, and stored, the version the watch
        // reported.
        assertEquals(13000, CompanionSetting.getWearVersionNumber());
        host.click("start");
        // The guide's start button opens the main screen directly, and first setup is then over.
        assertTrue(host.top() instanceof TicwearWatchMainActivity);
        assertFalse(CompanionSetting.isFirstSetup(app));
    }
}
