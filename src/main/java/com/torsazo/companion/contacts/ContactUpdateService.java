/*
 * Mirrors the phone's recent call log and its contacts that have phone numbers onto the watch as
 * urgent data items, and tells the watch whether contacts permission is available. The static
 * start methods put an action on an intent and start this service, and onHandleIntent routes each
 * action. ACTION_SYNC runs a one-time full push that puts every call record and contact, then
 * deletes leftover items of those two features. ACTION_SYNC_CALL runs a call-log diff.
 * ACTION_SYNC_CONTACT runs a permission check and then a contact diff. The help action opens a
 * help page from the error notification. Call records are keyed by normalized number plus date and
 * contacts by contact id, both in data-item paths and in the in-memory maps. The diffs match watch
 * items to provider rows by those keys.
 */
package com.torsazo.companion.contacts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.operation.PopUpMananger;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.contacts.CallsRecord;
import com.torsazo.wear.contacts.KeepedContact;
import com.torsazo.wear.contacts.PhoneNumberInfo;
import com.torsazo.wear.util.ImageUtils;
import com.torsazo.wear.util.WearPathUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import speech.sdk.AppChecker;
import speech.sdk.ContactPrefs;
import speech.sdk.DataEvent2;
import speech.sdk.DataItemBuffer;
import speech.sdk.DataItemBuilder;
import speech.sdk.DataItemSource;
import speech.sdk.DataMap;
import speech.sdk.DebugLogger;
import speech.sdk.ForegroundService;
import speech.sdk.IoUtils;
import speech.sdk.NotificationListenerHelper;
import speech.sdk.WearableApi;

/**
 * onHandleIntent dispatches each start request by its action; the two instance fields below keep
 * state between requests handled by the same service object.
 */
public class ContactUpdateService extends ForegroundService {

  /**
   * Action for the full push-and-clean sync; onHandleIntent runs it at most once per service
   * instance, guarded by initialSyncDone.
   */
  private static final String ACTION_SYNC = "com.torsazo.companion.contacts.action.SYNC";
  private static final String ACTION_SYNC_CALL =
      "com.torsazo.companion.contacts.action.SYNC_CALL";
  private static final String ACTION_SYNC_CONTACT =
      "com.torsazo.companion.contacts.action.SYNC_CONTACT";

  /**
   * Action carried by the error notification's tap intent; handling it opens the help page and
   * marks the permission message as seen.
   */
  private static final String ACTION_Browse_HELP =
      "com.torsazo.companion.contacts.action.Browse_HELP";

  private static final String TAG = "ContactUpdateService";

  /**
   * Feature names passed to WearPathUtils when building and matching data-item paths; the cleanup
   * and both diff passes only touch items belonging to these two features.
   */
  private static final String CALL_RECORD_FEATURE = "call_record_feature";
  private static final String KEEPED_CONTACT_FEATURE = "keeped_contact_feature";
  /**
   * Fixed notification ID, so a repeated sync error replaces the same notification and a later
   * successful permission check can cancel it by the same ID.
   */
  private static final int SYNC_CONTACT_NOTIFICATION_ID = 998;

  /**
   * Result of the last checkContactPermission call; syncContacts uses a local variable of the same
   * name instead of this field.
   */
  private boolean hasPermission;
  /**
   * Set once the full sync has run; it blocks later ACTION_SYNC requests and stops
   * readKeepedContacts from reading head versions from then on.
   */
  private boolean initialSyncDone = false;

  public ContactUpdateService() {
    super("ContactUpdateService");
  }

  /**
   * Forces the target component to this service, whatever the intent carried. On Android 8.0 and
   * above an app in the background may not call startService, so startForegroundService is used
   * there.
   */
  public static void dispatchService(Context context, Intent intent) {
    intent.setClass(context, ContactUpdateService.class);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  /**
   * Unknown actions fall through and do nothing. Only the contact branch checks permission first;
   * the call branch reads the call log directly.
   */
  @Override
  protected void onHandleIntent(@NonNull Intent intent) {
    final String action = intent.getAction();
    if (DebugLogger.isDebugEnabled()) {
      DebugLogger.debug(TAG, "onHandleIntent action=" + action);
    }
    if (ACTION_SYNC.equals(action)) {
      // The flag is set only after handleSync returns, so if handleSync throws, the next
      // ACTION_SYNC tries the full sync again.
      if (!initialSyncDone) {
        handleSync();
        initialSyncDone = true;
      }
    } else if (ACTION_SYNC_CALL.equals(action)) {
      handleCallsSync();
    } else if (ACTION_SYNC_CONTACT.equals(action)) {
      if (DebugLogger.isDebugEnabled()) {
        DebugLogger.debug(TAG, "check permission before sync contacts");
      }
      checkContactPermission();
    } else if (ACTION_Browse_HELP.equals(action)) {
      // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
      // rather than from an activity.
      Intent i = new Intent(this, BrowserActivity.class);
      i.putExtra("url", getString(R.string.contact_help_url));
      i.putExtra("can_goback", false);
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);

      ContactPrefs.setMessageSeen(getApplicationContext(), true);
      if (DebugLogger.isDebugEnabled()) {
        DebugLogger.debug(TAG, "set message seen to true");
      }
    }
  }

  /**
   * Chooses what to tell the watch from the current permission and the one saved by the previous
   * check. With saved false and current false, it sends the require message and shows the error
   * notification. With current true, it sends available, cancels the notification and marks the
   * message seen, whatever was saved. With saved true and current false, it sends the cancel
   * message and shows the notification. The contact sync then runs in every case. The current
   * result is saved last so the next call compares against it.
   */
  public void checkContactPermission() {
    hasPermission = hasContactsPermission();
    boolean lastHasPermission = ContactPrefs.getLastContactPermission(getApplicationContext());
    if (DebugLogger.isDebugEnabled()) {
      DebugLogger.debug(TAG, "last permission is " + lastHasPermission);
    }
    if (!lastHasPermission && !hasPermission) {
      TransmitionClient.getInstance()
          .sendMessage("/contact/require_contact_permisson", "none");
      showSyncErrorNotification();
    } else if (hasPermission) {
      TransmitionClient.getInstance()
          .sendMessage("/contact/contact_permisson_is_available", "available");
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
          .cancel(SYNC_CONTACT_NOTIFICATION_ID);
      ContactPrefs.setMessageSeen(getApplicationContext(), true);
    } else if (lastHasPermission && !hasPermission) {
      if (DebugLogger.isDebugEnabled()) {
        DebugLogger.debug(TAG, "Seems companion has no permission to reach contacts!!!");
      }
      TransmitionClient.getInstance()
          .sendMessage("/contact/contact_permisson_is_cancel", "cancel");
      showSyncErrorNotification();
    }
    handleContactsSync();
    ContactPrefs.setLastContactPermission(getApplicationContext(), hasPermission);
  }

  /**
   * Starts this service to perform action Sync.
   */
  public static void startSync(Context context) {
    if (DebugLogger.isDebugEnabled()) {
      DebugLogger.debug(TAG, "startActionSync");
    }
    Intent intent = new Intent();
    intent.setAction(ACTION_SYNC);
    dispatchService(context, intent);
  }

  /**
   * The nodeId is only logged; it is not placed in the intent, so the service never sees it.
   */
  public static void startCallsSync(Context context, String nodeId) {
    if (DebugLogger.isDebugEnabled()) {
      DebugLogger.debug(TAG, "startCallsSync: " + nodeId);
    }
    Intent intent = new Intent();
    intent.setAction(ACTION_SYNC_CALL);
    dispatchService(context, intent);
  }

  public static void startContactsSync(Context context, String nodeId) {
    if (DebugLogger.isDebugEnabled()) {
      DebugLogger.debug(TAG, "startContactsSync: " + nodeId);
    }
    Intent intent = new Intent();
    intent.setAction(ACTION_SYNC_CONTACT);
    dispatchService(context, intent);
  }

  /**
   * Handle action Sync: pushes call records and contacts, then removes stale data items.
   */
  private void handleSync() {
    if (DebugLogger.isDebugEnabled()) {
      DebugLogger.debug(TAG, "handleActionSync");
    }
    // Collects every data-item path written in this run. cleanStaleDataItems then deletes any
    // call-record or contact item whose path is not in this set, so both put steps must finish
    // before the cleanup runs.
    Set<String> addedDataItemPaths = new HashSet<String>();

    syncCallRecords(addedDataItemPaths);
    syncContacts(addedDataItemPaths);
    cleanStaleDataItems(addedDataItemPaths);
  }

  /**
   * Reports permission state to the watch, then puts every contact that has at least one usable
   * phone number. Unlike checkContactPermission, it saves the permission result straight away and
   * sends the require message whenever permission is missing, without looking at the saved value.
   */
  private void syncContacts(Set<String> addedDataItemPaths) {
    boolean hasPermission = hasContactsPermission();
    if (hasPermission) {
      ContactPrefs.setLastContactPermission(getApplicationContext(), true);
      TransmitionClient.getInstance()
          .sendMessage("/contact/contact_permisson_is_available", "available");
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
          .cancel(SYNC_CONTACT_NOTIFICATION_ID);
      ContactPrefs.setMessageSeen(getApplicationContext(), true);
    } else {
      ContactPrefs.setLastContactPermission(getApplicationContext(), false);
      TransmitionClient.getInstance()
          .sendMessage("/contact/require_contact_permisson", "none");
      showSyncErrorNotification();
    }
    // Get ready to update contact head
    SparseArray<KeepedContact> contacts = readKeepedContacts();
    for (int i = 0; i < contacts.size(); i++) {
      KeepedContact newKeepedContact = contacts.valueAt(i);
      loadDisplayPhoto(newKeepedContact);
      putKeepedContact(addedDataItemPaths, newKeepedContact);
      // release bitmap resource.
      newKeepedContact.headInfo.headBitmap = null;
    }
  }

  /**
   * Puts every call from the last three days as returned by readCallRecords; the map is keyed by
   * number and date, so each distinct call yields one data item.
   */
  private void syncCallRecords(Set<String> addedDataItemPaths) {
    Map<String, CallsRecord> callRecordsFromProvider = readCallRecords();

    for (Map.Entry<String, CallsRecord> entry : callRecordsFromProvider.entrySet()) {
      putCallRecord(addedDataItemPaths, entry.getValue());
    }
  }

  /**
   * The path is the feature prefix plus buildPath; for number 12345 and date 1000 the inner part
   * is /12345/1000. The full path is recorded so the later cleanup keeps this item.
   */
  private void putCallRecord(Set<String> addedDataItemPaths, CallsRecord record) {
    String pathWithFeature =
        WearPathUtils.pathWithFeature(CALL_RECORD_FEATURE,
            buildPath(record.number, record.date));
    DataItemBuilder putRequest = DataItemBuilder.fromPath(pathWithFeature);
    putRequest.setUrgent();
    DataMap dataMap = putRequest.getDataMap();
    CallsRecord.encodeToDataMap(record, dataMap);
    // The put result is not awaited, and the path is recorded as added whether or not the put
    // succeeds.
    WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), putRequest.toPutDataRequest());
    addedDataItemPaths.add(pathWithFeature);
    if (DebugLogger.isDebugEnabled()) {
      DebugLogger.debug(TAG, "putDataCallDataItem: uri= " + putRequest.getUri());
    }
  }


  /**
   * Contacts are stored under the contact id alone, e.g. /42 within the feature, so each contact
   * maps to one path whatever its numbers or name.
   */
  private void putKeepedContact(Set<String> addedDataItemPaths, KeepedContact contact) {
    String pathWithFeature =
        WearPathUtils.pathWithFeature(KEEPED_CONTACT_FEATURE,
            "/" + contact.contactId);
    DataItemBuilder putRequest = DataItemBuilder.fromPath(pathWithFeature);
    putRequest.setUrgent();
    DataMap dataMap = putRequest.getDataMap();
    KeepedContact.encodeToDataMap(contact, dataMap);
    WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), putRequest.toPutDataRequest());
    addedDataItemPaths.add(pathWithFeature);
    if (DebugLogger.isDebugEnabled()) {
      DebugLogger.debug(TAG, "putKeepedContactItem: uri= " + putRequest.getUri());
    }
  }

  /**
   * Lists all data items, waiting at most five seconds; if that fails, nothing is deleted. Items
   * outside the two features are skipped. Any remaining item whose path was not written in this
   * run is deleted, e.g. a call now older than three days or a contact that no longer has a
   * number. The buffer is released in finally even if a delete throws.
   */
  private void cleanStaleDataItems(Set<String> addedDataItemPaths) {
    DataItemBuffer buffer = WearableApi.NODE_API
        .getDataItems(TorsazoClient.getInstance()).await(5, TimeUnit.SECONDS);
    if (!buffer.getStatus().isSuccess()) {
      if (DebugLogger.isDebugEnabled()) {
        DebugLogger.warn(TAG, "Can't get data items for clean: " + buffer.getStatus());
      }
      return;
    }
    try {
      for (DataEvent2 event : buffer) {
        Uri uri = event.getUri();
        if (!WearPathUtils.isForFeature(uri, CALL_RECORD_FEATURE)
            && !WearPathUtils.isForFeature(uri, KEEPED_CONTACT_FEATURE)) {
          continue;
        }
        if (!addedDataItemPaths.contains(uri.getPath())) {
          if (DebugLogger.isDebugEnabled()) {
            DebugLogger.debug(TAG, "Removing useless DataItem at: " + uri.getPath());
          }
          WearableApi.NODE_API.deleteDataItems(TorsazoClient.getInstance(), uri);
        }
      }
    } finally {
      buffer.release();
    }
    if (DebugLogger.isDebugEnabled()) {
      DebugLogger.debug(TAG, "clean data items done");
    }
  }

  /**
   * Reads the call log for the last three days, newest first, into a map keyed by normalized
   * number, then "_", then date. Numbers that are empty before or after normalization are dropped.
   * A null cursor gives an empty map; an exception while reading is logged and the rows read so
   * far are returned.
   */
  @NonNull private Map<String, CallsRecord> readCallRecords() {
    String[] projection = {
        CallLog.Calls.NUMBER,
        CallLog.Calls.TYPE,
        CallLog.Calls.DATE,
        CallLog.Calls.CACHED_NAME
    };

    // three days of call log
    String sortOrder = CallLog.Calls.DATE + ">?";
    long now = System.currentTimeMillis();
    // Although it is named sortOrder, the string above is the selection DATE > ?. The cutoff is
    // now minus 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, a product that still fits in an int
    // before it is subtracted from the long.
    String maxDuration = String.valueOf(now - 3 * 24 * 60 * 60 * 1000);

    // The cutoff string binds to the single placeholder, and rows come back sorted by date
    // descending.
    Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, sortOrder,
        new String[] { maxDuration }, CallLog.Calls.DATE + " DESC ");

    // Keyed by number and date.
    Map<String, CallsRecord> callRecordsFromProvider = new HashMap<>();

    if (cursor == null) {
      return callRecordsFromProvider;
    }
    try {
      while (cursor.moveToNext()) {

        String number = cursor.getString(0);
        if (TextUtils.isEmpty(number)) {
          continue;
        }
        // Removes spaces, hyphens and underscores, so "12-34 5_6" becomes "123456". The second
        // empty check drops numbers made only of those characters, e.g. "--".
        number = number.replaceAll(" ", "");
        number = number.replaceAll("-", "");
        number = number.replaceAll("_", "");
        if (TextUtils.isEmpty(number)) {
          continue;
        }
        CallsRecord info = new CallsRecord();
        info.number = number;
        info.type = cursor.getInt(1);
        info.date = cursor.getLong(2);
        info.name = cursor.getString(3);
        // Two rows with the same normalized number and date share a key, so the row read later
        // replaces the earlier one.
        callRecordsFromProvider.put(info.number + "_" + info.date, info);
      }
    } catch (Exception e) {
      if (DebugLogger.isDebugEnabled()) {
        DebugLogger.error(TAG, "readCallRecords exception", e);
      }
    } finally {
      IoUtils.closeQuietly(cursor);
    }
    return callRecordsFromProvider;
  }

  /**
   * Counts permission as granted only if the contacts query returns a cursor with at least one
   * row. A null cursor, an empty result or any exception all give false, so an empty contacts list
   * also gives false.
   */
  private boolean hasContactsPermission() {
    Cursor contactsCursor = null;
    try {
      String[] projection = { ContactsContract.Contacts._ID,
          ContactsContract.Contacts.STARRED,
          ContactsContract.Contacts.DISPLAY_NAME
      };

      contactsCursor = getContentResolver().query(
          ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
      if (contactsCursor == null || contactsCursor.getCount() == 0) {
        DebugLogger.debug(TAG, "companion has no permission to reach contacts!!!");
        return false;
      }
    } catch (Exception e) {
      DebugLogger.debug(TAG, "queryContactPermission " + e.toString());
      return false;
    } finally {
      IoUtils.closeQuietly(contactsCursor);
    }
    return true;
  }

  /**
   * Builds one KeepedContact per contact that has at least one phone number left after
   * normalization; contacts without such a number never enter the array. Each contact costs a
   * second query for its phone rows, selected by its contact id.
   */
  @NonNull private SparseArray<KeepedContact> readKeepedContacts() {
    String[] projection = { ContactsContract.Contacts._ID,
        ContactsContract.Contacts.STARRED,
        ContactsContract.Contacts.DISPLAY_NAME
    };


    Cursor contactsCursor = getContentResolver().query(
        ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);

    SparseArray<KeepedContact> contacts = new SparseArray<KeepedContact>();

    if (contactsCursor == null) {
      return contacts;
    }

    try {
      // On devices whose Build.MANUFACTURER equals the literal checked here, DATA15 is also read
      // from each phone row, and a value of 1 marks the contact as starred.
      boolean isSmartisan = "smartisan".equals(Build.MANUFACTURER);
      while (contactsCursor.moveToNext()) {
        int contactId = contactsCursor.getInt(0);
        int starred = contactsCursor.getInt(1);
        String displayName = contactsCursor.getString(2);

        String[] phoneProjection =
            new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
            };
        String[] phoneProjectionSmartisan =
            new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.Data.DATA15,
            };
        Cursor cur;
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
            + "=" + contactId;
        if (isSmartisan) {
          cur = getContentResolver().query(
              ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjectionSmartisan,
              selection, null, null);
        } else {
          cur = getContentResolver().query(
              ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection,
              selection, null, null);
        }
        // A null phone cursor skips only this contact; the outer loop moves on to the next one.
        if (cur == null) {
          continue;
        }
        try {
          while (cur.moveToNext()) {
            String phoneNumber = cur.getString(0);
            if (TextUtils.isEmpty(phoneNumber)) {
              continue;
            }
            phoneNumber = phoneNumber.replaceAll(" ", "");
            phoneNumber = phoneNumber.replaceAll("-", "");
            phoneNumber = phoneNumber.replaceAll("_", "");

            if (TextUtils.isEmpty(phoneNumber)) {
              continue;
            }
            int type = cur.getInt(1);
            if (isSmartisan) {
              // starred is scoped to one contact, so once any phone row has a 1 here, later rows
              // keep it. The copy onto the existing object below lets a star found on a later row
              // still take effect.
              int starred_smartisan = cur.getInt(2);
              if (starred_smartisan == 1) {
                // There is a dedicated star on smartisan.
                if (DebugLogger.isDebugEnabled()) {
                  DebugLogger.debug(TAG, "There is a star in smartisan");
                }
                starred = 1;
              }
            }
            // The object is created on the contact's first usable number and reused for the later
            // ones, each appended as a PhoneNumberInfo in cursor order.
            KeepedContact newKeepedContact = contacts.get(contactId);
            if (newKeepedContact == null) {
              newKeepedContact = new KeepedContact();
              newKeepedContact.contactId = contactId;
              newKeepedContact.starred = starred;
              newKeepedContact.displayName = displayName;
              // Head versions are read here only before the full sync has finished; contact lists
              // read afterwards carry no head version from this method.
              if (!initialSyncDone) {
                loadHeadVersion(newKeepedContact); // just head version.
              }
              contacts.put(contactId, newKeepedContact);
            }
            PhoneNumberInfo numberInfo = new PhoneNumberInfo();

            if (isSmartisan) {
              newKeepedContact.starred = starred;
            }
            numberInfo.number = phoneNumber;
            numberInfo.type = type;
            newKeepedContact.phoneNumbers.add(numberInfo);
          }
        } finally {
          IoUtils.closeQuietly(cur);
        }
      }
    } finally {
      IoUtils.closeQuietly(contactsCursor);
    }
    return contacts;
  }

  /**
   * Reads DATA_VERSION from the first photo data row of the contact; with no such row the head
   * version is left as it was.
   */
  private void loadHeadVersion(KeepedContact newKeepedContact) {
    long contactId = newKeepedContact.contactId;
    // load the head version at first
    final String[] PHOTO_BITMAP_PROJECTION_VERSION = new String[] {
        ContactsContract.Data.DATA_VERSION
    };

    Cursor cursor = getContentResolver().query(
        ContactsContract.Data.CONTENT_URI,
        PHOTO_BITMAP_PROJECTION_VERSION,
        ContactsContract.Data.CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
        new String[] { String.valueOf(contactId),
            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
        null);
    try {
      if (cursor != null && cursor.moveToNext()) {
        newKeepedContact.headInfo.headVersion = cursor.getInt(0);
      }
    } finally {
      IoUtils.closeQuietly(cursor);
    }
  }

  /**
   * Fallback source: decodes the photo blob stored in the contact's photo data row and stores a
   * watch-sized copy together with that row's version. A null blob, undecodable bytes or any
   * exception, which is logged, leaves the contact unchanged.
   */
  private void loadHeadFromBlob(KeepedContact newKeepedContact) {
    String photoProjection = ContactsContract.CommonDataKinds.Photo.PHOTO;
    String[] mProjColumns =
        new String[] { photoProjection, ContactsContract.Data.DATA_VERSION };
    Cursor cursor = getContentResolver().query(
        ContactsContract.Data.CONTENT_URI,
        mProjColumns,
        ContactsContract.Data.CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
        new String[] { String.valueOf(newKeepedContact.contactId),
            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
        null);
    try {
      if (cursor != null && cursor.moveToNext()) {
        byte[] bytes = cursor.getBlob(0);
        if (bytes != null) {
          ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
          Bitmap photo = BitmapFactory.decodeStream(stream);
          if (photo != null) {
            newKeepedContact.headInfo.headBitmap = ImageUtils.compressForWatchHead(photo);
            newKeepedContact.headInfo.headVersion = cursor.getInt(1);
            // The original is recycled only when the compressed bitmap is a different object, so
            // the bitmap kept on the contact is never recycled here.
            if (photo != newKeepedContact.headInfo.headBitmap) {
              photo.recycle();
            }
          }
        }
      }
    } catch (Exception e) {
      if (DebugLogger.isDebugEnabled()) {
        DebugLogger.error(TAG, "getPhoto failed!", e);
      }
    } finally {
      IoUtils.closeQuietly(cursor);
    }
  }

  /**
   * Loads the full-size display photo through the contact's display-photo uri, but only when the
   * contact has a photo data row, whose DATA_VERSION becomes the head version. If opening or
   * reading throws IOException, it falls back to the blob in loadHeadFromBlob. A null descriptor
   * or a stream that does not decode leaves the contact unchanged, with no fallback.
   */
  private void loadDisplayPhoto(KeepedContact newKeepedContact) {
    long contactId = newKeepedContact.contactId;
    final String[] PHOTO_BITMAP_PROJECTION_VERSION = new String[] {
        ContactsContract.CommonDataKinds.Photo.PHOTO,
        ContactsContract.Data.DATA_VERSION
    };

    Cursor cursor = getContentResolver()
        .query(ContactsContract.Data.CONTENT_URI,
            PHOTO_BITMAP_PROJECTION_VERSION,
            ContactsContract.Data.CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
            new String[] { String.valueOf(contactId),
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
                null);
    // Appends the contact id to the contacts uri, then the next line adds the display-photo path
    // segment.
    Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

    Uri photoDisplayUri = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
    AssetFileDescriptor afd = null;
    FileInputStream fis = null;
    try {
      if (cursor != null && cursor.moveToNext()) {
        try {
          afd = getContentResolver().openAssetFileDescriptor(photoDisplayUri, "r");
          if (afd != null) {
            fis = afd.createInputStream();
            Bitmap photo = BitmapFactory.decodeStream(fis);
            if (photo != null) {
              newKeepedContact.headInfo.headBitmap = ImageUtils.compressForWatchHead(photo);
              newKeepedContact.headInfo.headVersion = cursor.getInt(1);
              if (photo != newKeepedContact.headInfo.headBitmap) {
                photo.recycle();
              }
            }
          }
        } catch (IOException e) {
          if (DebugLogger.isDebugEnabled()) {
            DebugLogger.error(
                TAG,
                "getPhoto failed! " + newKeepedContact.displayName,
                e);
          }
          // fall back to the thumbnail stored in the data row
          loadHeadFromBlob(newKeepedContact);
        }
      }
    } finally {
      // The stream and the descriptor are closed before the cursor, on every path, including after
      // the blob fallback.
      if (fis != null) {
        IoUtils.closeQuietly((Closeable) fis);
      }
      if (afd != null) {
        IoUtils.closeQuietly(afd);
      }
      IoUtils.closeQuietly(cursor);
    }
  }

  /**
   * Diffs the watch's call-record items against the last three days of the call log. If the item
   * list cannot be fetched within 5000 ms, it returns false without reading the call log;
   * onHandleIntent ignores the return value.
   */
  private boolean handleCallsSync() {
    if (DebugLogger.isDebugEnabled()) {
      DebugLogger.debug(TAG, "handle calls sync");
    }
    // This path is of the format : /{call_records}/{call_number}/{timestamp}
    DataItemBuffer buffer = WearableApi.NODE_API
        .getDataItems(TorsazoClient.getInstance())
        .await(5000, TimeUnit.MILLISECONDS);
    if (!buffer.getStatus().isSuccess()) {
      if (Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "Can't get data item for unuesd watch face.");
      }
      return false;
    }
    //read the call records and remove
    Map<String, CallsRecord> callRecordsFromProvider = readCallRecords();
    Map<String, CallsRecord> callRecordsFromWatch = new HashMap<String, CallsRecord>();
    try {
      for (DataEvent2 event : buffer) {
        // A watch item whose record is still in the call log is re-put only if the cached name
        // differs. An item with no matching record, e.g. a call now older than three days, is
        // deleted. Items that decode with a null number are skipped and left in place.
        if (WearPathUtils.isForFeature(event.getUri(), CALL_RECORD_FEATURE)) {
          CallsRecord watchResult = CallsRecord.decodeFromDataMap(
              DataItemSource.fromDataItem(event).getDataMap());
          if (watchResult.number == null) {
            continue;
          }
          // Uses the same key format as readCallRecords, number + "_" + date, e.g. 12345_1000, so
          // watch and provider entries line up.
          String key = watchResult.number + "_" + watchResult.date;
          callRecordsFromWatch.put(key, watchResult);
          String pathWithFeature = WearPathUtils.pathWithFeature(
              CALL_RECORD_FEATURE, buildPath(watchResult.number, watchResult.date));
          //check if there are any changed record
          if (callRecordsFromProvider.containsKey(key)) {
            if (isCallRecordChanged(watchResult, callRecordsFromProvider.get(key))) {
              DataItemBuilder putRequest = DataItemBuilder.fromPath(pathWithFeature);
              putRequest.setUrgent();
              DataMap dataMap = putRequest.getDataMap();
              CallsRecord.encodeToDataMap(callRecordsFromProvider.get(key), dataMap);
              if (DebugLogger.isDebugEnabled()) {
                DebugLogger.debug(TAG, "send changed call record,path=" + pathWithFeature);
              }
              WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), putRequest.toPutDataRequest());
            }
          } else {
            if (DebugLogger.isDebugEnabled()) {
              DebugLogger.debug(TAG, "send delete call record,uri=" + event.getUri());
            }
            WearableApi.NODE_API.deleteDataItems(TorsazoClient.getInstance(), event.getUri());
          }
        }
      }

      //check if new records need to add
      for (Map.Entry<String, CallsRecord> provider : callRecordsFromProvider.entrySet()) {
        // Provider records with no watch item under the same key are put as new items.
        CallsRecord watchResult =
            callRecordsFromWatch.get(provider.getValue().number
                + "_" + provider.getValue().date);
        if (watchResult == null) {
          String pathWithFeature =
              WearPathUtils.pathWithFeature(CALL_RECORD_FEATURE,
                  buildPath(provider.getValue().number, provider.getValue().date));
                  DataItemBuilder putRequest = DataItemBuilder.fromPath(pathWithFeature);
                  putRequest.setUrgent();
                  DataMap dataMap = putRequest.getDataMap();
                  CallsRecord.encodeToDataMap(provider.getValue(), dataMap);
                  if (DebugLogger.isDebugEnabled()) {
                    DebugLogger.debug(TAG, "send added call record,path=" + pathWithFeature);
                  }
                  WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), putRequest.toPutDataRequest());
        }
      }
    } finally {
      // Released in finally so the buffer is freed even if a put or delete throws.
      buffer.release();
    }
    return true;
  }

  /**
   * Diffs the watch's contact items against the current contacts, matched by contact id. Contacts
   * still present are re-put with a freshly loaded display photo when isContactChanged reports a
   * difference. Watch items for absent contacts are deleted, and contacts with no watch item are
   * inserted. If the item list cannot be fetched within five seconds, it returns false and changes
   * nothing.
   */
  private boolean handleContactsSync() {
    if (DebugLogger.isDebugEnabled()) {
      DebugLogger.debug(TAG, "handle contacts sync");
    }
    DataItemBuffer buffer = WearableApi.NODE_API
        .getDataItems(TorsazoClient.getInstance()).await(5, TimeUnit.SECONDS);
    if (!buffer.getStatus().isSuccess()) {
      if (DebugLogger.isDebugEnabled()) {
        DebugLogger.warn(TAG, "Can't get data items for contacts sync: " + buffer.getStatus());
      }
      return false;
    }
    // First, collects all the keeped contact and write into keeped_contacts var
    // read the contacts and their head photos
    SparseArray<KeepedContact> keepedContacts = readKeepedContacts();
    SparseArray<KeepedContact> sentContacts = new SparseArray<KeepedContact>();
    try {
      // Second, iterate all the data items on the watch side. update if
      // the item is for still
      // keeped contact, remove otherwise.
      for (DataEvent2 event : buffer) {
        Uri dataItemUri = event.getUri();
        if (!WearPathUtils.isForFeature(dataItemUri, KEEPED_CONTACT_FEATURE)) {
          continue;
        }

        KeepedContact contactOnWatch = KeepedContact.decodeFromDataMap(
            DataItemSource.fromDataItem(event).getDataMap(), false /*withHeadBitmap*/);

        // Undecodable items are skipped, left in place and not recorded as present, so the insert
        // loop may put that contact again at the same path.
        if (contactOnWatch == null) {
          if (DebugLogger.isDebugEnabled()) {
            DebugLogger.debug(TAG, "cannot decode item: " + dataItemUri);
          }
          continue;
        }
        // Collects this contact read from watch
        sentContacts.put(contactOnWatch.contactId, contactOnWatch);

        KeepedContact keepedContact = keepedContacts.get(contactOnWatch.contactId);
        String pathWithFeature =
            WearPathUtils.pathWithFeature(KEEPED_CONTACT_FEATURE,
                "/" + contactOnWatch.contactId);
        if (keepedContact != null) {
          // update it if needed
          if (KeepedContact.isContactChanged(contactOnWatch, keepedContact)) {
            if (DebugLogger.isDebugEnabled()) {
              DebugLogger.debug(TAG, "update item: " + dataItemUri);
            }
            loadDisplayPhoto(keepedContact);
            DataItemBuilder putRequest = DataItemBuilder.fromPath(pathWithFeature);
            putRequest.setUrgent();
            DataMap dataMap = putRequest.getDataMap();
            KeepedContact.encodeToDataMap(keepedContact, dataMap);
            WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), putRequest.toPutDataRequest());
          }
        } else {
          // remove
          if (DebugLogger.isDebugEnabled()) {
            DebugLogger.debug(TAG, "remove item: " + dataItemUri);
          }
          WearableApi.NODE_API.deleteDataItems(TorsazoClient.getInstance(), dataItemUri);
        }
      }
      // Now, write never sent contacts to watch.
      for (int i = 0; i < keepedContacts.size(); i++) {
        KeepedContact keptedContact = keepedContacts.valueAt(i);
        // for every keeped contact, check if it is sent.
        KeepedContact sentContact = sentContacts.get(keptedContact.contactId);
        // A contact counts as new only when no decodable watch item carries its id.
        if (sentContact == null) {
          DataItemBuilder putRequest = DataItemBuilder.fromPath(
              WearPathUtils.pathWithFeature(KEEPED_CONTACT_FEATURE,
                  "/" + keptedContact.contactId));
          putRequest.setUrgent();
          DataMap dataMap = putRequest.getDataMap();
          loadDisplayPhoto(keptedContact);
          KeepedContact.encodeToDataMap(keptedContact, dataMap);
          if (DebugLogger.isDebugEnabled()) {
            DebugLogger.debug(TAG, "insert item: " + putRequest.getUri());
          }
          WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), putRequest.toPutDataRequest());
          // Dropping the bitmap after encoding keeps inserted contacts from holding decoded photos
          // once they are sent.
          keptedContact.headInfo.headBitmap = null;
        }
      }
    } finally {
      buffer.release();
    }
    return true;
  }

  /**
   * Builds the number/date part of a call-record path. A number without a leading slash gains one,
   * so 12345 and 1000 give /12345/1000. A number that already starts with slashes has its first
   * run of slashes, the leading one, collapsed to one, so //12345 gives /12345. A null number
   * throws on startsWith.
   */
  private static String buildPath(String number, long date) {
    if (!number.startsWith("/")) {
      number = "/" + number;
    } else {
      number = number.replaceFirst("/+", "/");
    }
    String path = number + "/" + date;
    return path;
  }

  /**
   * Only the cached name counts as a change, so a different call type for the same number and date
   * is not re-sent.
   */
  private boolean isCallRecordChanged(CallsRecord oldResult, CallsRecord newResult) {
    return isDifferent(newResult.name, oldResult.name);
  }

  /**
   * Null-aware inequality: (null, "A") and ("A", null) are different, while (null, null) and ("A",
   * "A") are not; otherwise equals decides.
   */
  private boolean isDifferent(Object lhs, Object rhs) {
    if (lhs == null && rhs != null) {
      return true;
    }
    if (rhs == null && lhs != null) {
      return true;
    }
    if (lhs == null && rhs == null) {
      return false;
    }
    return !lhs.equals(rhs);
  }

  /**
   * Tapping the notification starts this service with the help action. Request code 0 with
   * FLAG_UPDATE_CURRENT reuses one pending intent across calls. The notification auto-cancels on
   * tap, the CONTACT popup task is queued, and the message-seen flag is cleared so the help branch
   * or a later successful check can set it again.
   */
  private void showSyncErrorNotification() {
    NotificationManager notificationManager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    Intent contactIntent = new Intent(this.getApplicationContext(),
        ContactUpdateService.class);
    contactIntent.setAction(ACTION_Browse_HELP);
    PendingIntent contentIntent = PendingIntent.getService(this, 0,
        contactIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    notificationManager.notify(
        SYNC_CONTACT_NOTIFICATION_ID,
        NotificationListenerHelper
            .createNotificationBuilder("notification_contact_id",
                "notification_contact_name")
            .setSmallIcon(getNotificationIcon())
            .setContentTitle(AppChecker.getAppName(this))
            .setContentText(
                getResources().getString(R.string.contact_sync_error))
            .setContentIntent(contentIntent)
            .setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_VIBRATE)
            .setAutoCancel(true)
            .build());
    PopUpMananger.getInstance().offerTask(PopUpMananger.PopUpTask.CONTACT);
    ContactPrefs.setMessageSeen(getApplicationContext(), false);
  }

  private int getNotificationIcon() {
    // Uses R.drawable.tic above API 20 (KITKAT_WATCH), that is from Android 5.0 on, and the
    // launcher icon on older versions.
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH ? R.drawable.tic : R.drawable.ic_launcher;
  }
}
