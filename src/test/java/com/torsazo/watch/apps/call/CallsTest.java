package com.torsazo.watch.apps.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.HandlerThread;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torsazo.companion.WatchTestBase;
import com.torsazo.harness.MediaStoreRows;
import com.torsazo.wear.contacts.ContactInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import speech.sdk.ContactManager;

/**
 * Calls: a ringing call reaches the watch with the caller's name from the phone's contacts (the
 * number alone when unknown); its end reaches it as the reject action; the watch's "silence"
 * mutes the ringer until the call ends; a plugged headset changes the watch's headset item.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest extends WatchTestBase {

    /**
     * The phone's location is on and the app may read it and the contacts (granted at its start)
     * when the watch connects; Alice is among the phone's contacts.
     */
    @Before
    @Override
    public void connectWatch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(MediaStoreRows.class, ContactsContract.AUTHORITY);
        Map<String, Object> alice = new HashMap<>();
        alice.put("contact_id", 7);
        alice.put("data2", 2);
        alice.put("display_name", "Alice");
        alice.put("data1", "138 0000 1234");
        MediaStoreRows.add(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, alice);
        LocationManager system = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setLocationEnabled(true);
        shadowOf(system).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        super.connectWatch();
    }

    private void phoneState(String state, String number) throws Exception {
        host.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra("state", state).putExtra("incoming_number", number));
        runStarted(PhoneStateIntentService.class);
    }

    /** The messages on path that the watch has got (it adds them on its own thread). */
    private List<byte[]> sent(String path) {
        synchronized (watch) {
            return watch.messages.stream().filter(m -> m.getKey().equals(path))
                    .map(Map.Entry::getValue).collect(Collectors.toList());
        }
    }

    private ContactInfo ringingSent(int index) throws Exception {
        idleUntil(() -> sent("/incomingcall/incoming_call/ringing").size() > index);
        byte[] data = sent("/incomingcall/incoming_call/ringing").get(index);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        return ContactInfo.CREATOR.createFromParcel(parcel);
    }

    /**
     * The watch's "silence" on a phone without do-not-disturb access opens that setting for the
     * user; once granted, the next silence mutes the ringer until the call ends.
     */
    @Test
    public void ringingNamesTheCallerTheEndRejectsAndSilenceLastsTheCall() throws Exception {
        // the app's start scanned the phone's contacts
        idleUntil(() -> ContactManager.getInstance().findContactByNumber("13800001234") != null);
        // a rescan that finds the contacts unchanged leaves them readable
        ContactManager contacts = ContactManager.getInstance();
        CountDownLatch rescanned = new CountDownLatch(1);
        HandlerThread scanner;
        synchronized (contacts) {
            contacts.requestScan(false, found -> rescanned.countDown());
            scanner = ReflectionHelpers.getField(contacts, "workerThread");
        }
        rescanned.await(5, TimeUnit.SECONDS);
        scanner.join(5000);
        assertEquals("Alice", contacts.getContacts().get(0).name);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "13800001234");
        ContactInfo known = ringingSent(0);
        assertEquals("start_call", known.getCommand());
        assertEquals("13800001234", known.getNumber());
        assertEquals("Alice", known.getName());
        watchSends("/incomingcall/incoming_call/silent_phone_action");
        idleUntil(() -> !host.outside.isEmpty());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, host.outside.get(0).getAction());
        watchSends("/incomingcall/incoming_call/reject_call_action");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "13800001234");
        idleUntil(() -> !sent("/incomingcall/incoming_call/reject_call_action").isEmpty());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01055550000");
        ContactInfo unknown = ringingSent(1);
        assertEquals("01055550000", unknown.getNumber());
        assertNull(unknown.getName());
        // the user granted the access; the watch silences the phone, the call's end gives the ringer back
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        watchSends("/incomingcall/incoming_call/silent_phone_action");
        idleUntil(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "01055550000");
        idleUntil(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
    }

    @Test
    public void pluggedHeadsetChangesTheWatchsHeadsetItem() throws Exception {
        // the state the phone reports when the watch connects comes first
        idleUntil(() -> phoneItem("/incomingcall/incoming_call/headset_state") != null);
        host.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idleUntil(() -> phoneItem("/incomingcall/incoming_call/headset_state") != null
                && phoneItem("/incomingcall/incoming_call/headset_state").getInt("wiredHeadsetState") == 1);
    }

    /**
     * "Remind me when I leave": the call ends; once the phone is over a kilometre away a reminder
     * shows, and opening it dials the caller and takes the reminder away; a number under five
     * digits too.
     */
    @Test
    public void leaveReminderShowsOnceAwayAndOpensTheCall() throws Exception {
        LocationManager system = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        moveTo(system, 39.9000, 116.4000);
        remindOnLeaving(system, "13800001234", "Alice", 1234, 39.9000, "Alice 13800001234");
        remindOnLeaving(system, "112", null, 1, 39.9150, "112");
    }

    /**
     * The watch asks to be reminded of the caller once the phone leaves latitude lat: the
     * reminder comes as notification id with the line text.
     */
    private void remindOnLeaving(LocationManager system, String number, String name, int id, double lat,
            String text) throws Exception {
        ContactInfo caller = new ContactInfo();
        caller.setNumber(number);
        caller.setName(name);
        Parcel parcel = Parcel.obtain();
        caller.writeToParcel(parcel, 0);
        java.util.List<?> watching = org.robolectric.util.ReflectionHelpers.getField(
                speech.sdk.LocationManager.getInstance(), "listeners");
        int before = watching.size();
        watchSends("/incomingcall/incoming_call/remind_leave_action", parcel.marshall());
        idleUntil(() -> watching.size() > before); // the phone now watches where it goes
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String tag = "incall_notifi" + number;
        moveTo(system, lat + 0.0050, 116.4000); // about 560 m
        assertNull(shadowOf(nm).getNotification(tag, id));

        moveTo(system, lat + 0.0150, 116.4000);
        idleUntil(() -> shadowOf(nm).getNotification(tag, id) != null);
        android.app.Notification reminder = shadowOf(nm).getNotification(tag, id);
        assertEquals(text, shadowOf(reminder).getContentText().toString());
        int calls = host.outside.size();
        reminder.contentIntent.send();
        host.settle();
        assertEquals(Intent.ACTION_CALL, host.outside.get(calls).getAction());
        assertEquals("tel:" + number, host.outside.get(calls).getDataString());
        assertNull(shadowOf(nm).getNotification(tag, id));
    }

    /** Five minutes on (the app asks for a fix every five minutes), the phone is at lat, lng. */
    private void moveTo(LocationManager system, double lat, double lng) throws Exception {
        host.idle(5 * 60 * 1000);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(system).simulateLocation(location);
        host.elapse(100); // the address is looked up off the main thread
    }

    private void watchSends(String path) throws Exception {
        watchSends(path, new byte[]{1});
    }

    private void watchSends(String path, byte[] data) throws Exception {
        String pkg = app.getPackageName();
        watch.sendMessage(path, data, pkg, speech.sdk.SignatureDigests.getAppKey(app, pkg).signature);
    }
}
