package com.torsazo.watch.apps.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.torsazo.companion.WatchTestBase;
import com.torsazo.harness.MediaStoreRows;
import com.torsazo.wear.contacts.ContactInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import speech.sdk.ContactManager;

/**
 * Calls: a ringing call reaches the watch with the caller's name from the phone's contacts (the
 * number alone when unknown); its end reaches it as the reject action; the watch's "silence"
 * mutes the ringer until the call ends; a plugged headset changes the watch's headset item.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest extends WatchTestBase {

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

    @Test
    public void ringingNamesTheCallerTheEndRejectsAndSilenceLastsTheCall() throws Exception {
        Robolectric.setupContentProvider(MediaStoreRows.class, ContactsContract.AUTHORITY);
        Map<String, Object> alice = new HashMap<>();
        alice.put("contact_id", 7);
        alice.put("data2", 2);
        alice.put("display_name", "Alice");
        alice.put("data1", "138 0000 1234");
        MediaStoreRows.add(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, alice);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactManager.init(app);
        ContactManager.getInstance().requestScan(false, null);
        idleUntil(() -> ContactManager.getInstance().findContactByNumber("13800001234") != null);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "13800001234");
        ContactInfo known = ringingSent(0);
        assertEquals("start_call", known.getCommand());
        assertEquals("13800001234", known.getNumber());
        assertEquals("Alice", known.getName());

        // the watch silences the phone; the end of the call gives the ringer back
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        watchSends("/incomingcall/incoming_call/silent_phone_action");
        idleUntil(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "13800001234");
        idleUntil(() -> !sent("/incomingcall/incoming_call/reject_call_action").isEmpty());
        idleUntil(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01055550000");
        ContactInfo unknown = ringingSent(1);
        assertEquals("01055550000", unknown.getNumber());
        assertNull(unknown.getName());
    }

    @Test
    public void pluggedHeadsetChangesTheWatchsHeadsetItem() throws Exception {
        // the state the phone reports when the watch connects comes first
        idleUntil(() -> phoneItem("/incomingcall/incoming_call/headset_state") != null);
        host.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idleUntil(() -> phoneItem("/incomingcall/incoming_call/headset_state") != null
                && phoneItem("/incomingcall/incoming_call/headset_state").getInt("wiredHeadsetState") == 1);
    }

    private void watchSends(String path) throws Exception {
        String pkg = app.getPackageName();
        watch.sendMessage(path, new byte[]{1}, pkg, speech.sdk.SignatureDigests.getAppKey(app, pkg).signature);
    }
}
