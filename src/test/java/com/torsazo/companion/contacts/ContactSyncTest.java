package com.torsazo.companion.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.torsazo.companion.WatchTestBase;
import com.torsazo.harness.MediaStoreRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import speech.sdk.DataMap;

/**
 * Contacts: when the watch asks, the phone's contacts and recent calls reach it as data items, as
 * do the contacts that change later, unasked; with no readable contacts the phone posts its notice (998) instead.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest extends WatchTestBase {

    /**
     * The sync request carries the payload {1} and the app's package signature, and
     * ContactUpdateService, which the message starts, is then run.
     */
    private void watchAsksSync() throws Exception {
        String pkg = app.getPackageName();
        watch.sendMessage("/contact_feature/action_sync", new byte[]{1}, pkg,
                speech.sdk.SignatureDigests.getAppKey(app, pkg).signature);
        runStarted(ContactUpdateService.class);
    }

    @Test
    public void contactsAndCallsReachTheWatch() throws Exception {
        // Both authorities are served by MediaStoreRows, so queries see only the rows added below.
        Robolectric.setupContentProvider(MediaStoreRows.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreRows.class, CallLog.AUTHORITY);
        Map<String, Object> contact = new HashMap<>();
        contact.put("_id", 7);
        contact.put("starred", 1);
        contact.put("display_name", "Alice");
        MediaStoreRows.add(ContactsContract.Contacts.CONTENT_URI, contact);
        Map<String, Object> phone = new HashMap<>();
        // The phone row is tied to the contact through contact_id 7. Its data2 value of 2 is the
        // platform's mobile phone type.
        phone.put("contact_id", 7);
        phone.put("data1", "138-0000-1234");
        phone.put("data2", 2);
        MediaStoreRows.add(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        Map<String, Object> call = new HashMap<>();
        call.put("number", "010 5555 0000");
        call.put("type", CallLog.Calls.MISSED_TYPE);
        call.put("date", System.currentTimeMillis() - 60000);
        MediaStoreRows.add(CallLog.Calls.CONTENT_URI, call);

        watchAsksSync();
        // The item path ends in the contact's _id, here 7.
        idleUntil(() -> phoneItem("/keeped_contact_feature/7") != null);
        DataMap kept = phoneItem("/keeped_contact_feature/7");
        assertEquals("Alice", kept.getString("display_name"));
        // The number reaches the watch with its dashes removed: "138-0000-1234" becomes
        // "13800001234".
        assertEquals("13800001234", kept.getDataMapArrayList("phone_numbers").get(0).getString("number"));
        long date = (Long) call.get("date");
        // The call item path is the number with its spaces removed ("010 5555 0000" becomes
        // "01055550000"), then the call's date in milliseconds.
        idleUntil(() -> phoneItem("/call_record_feature/01055550000/" + date) != null);
        assertEquals(CallLog.Calls.MISSED_TYPE,
                phoneItem("/call_record_feature/01055550000/" + date).getInt("type"));
    }

    @Test
    public void aContactAddedLaterReachesTheWatchUnasked() throws Exception {
        Robolectric.setupContentProvider(MediaStoreRows.class, ContactsContract.AUTHORITY);
        ContentValues carol = new ContentValues();
        carol.put("display_name", "Carol");
        carol.put("starred", 0);
        // insert returns the new row's URI, and its id links the phone row and names the expected
        // item path.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, carol));
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("data1", "13911112222");
        phone.put("data2", 2);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);

        host.idle(5000); // the watcher waits that long after the last change
        // No watchAsksSync here: the item must come from the change watcher alone.
        idleUntil(() -> phoneItem("/keeped_contact_feature/" + id) != null);
        assertEquals("Carol", phoneItem("/keeped_contact_feature/" + id).getString("display_name"));
    }

    @Test
    public void withoutReadableContactsTheNoticeIsPosted() throws Exception {
        // No provider is set up in this test, so contacts cannot be read; the sync must post
        // notification 998 and message the watch instead.
        watchAsksSync();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(notifications).getNotification(998) != null);
        // the message goes to the watch on the data layer's thread, the notice is posted at once
        idleUntil(() -> watch.messages.stream().anyMatch(m -> m.getKey().equals("/contact/require_contact_permisson")));
    }
}
