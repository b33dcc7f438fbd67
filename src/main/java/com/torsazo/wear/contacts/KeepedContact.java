/*
 * Flattens a kept contact into a DataMap and back, and decides whether the watch's copy needs
 * updating. Encoding writes the scalar fields and each phone number as a nested DataMap with
 * number and type. It also writes the head version, and a PNG asset only when a bitmap is set.
 * Decoding restores all but the bitmap. isContactChanged compares a decoded watch copy against the
 * phone's, with the head version standing in for the image.
 */
package com.torsazo.wear.contacts;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torsazo.android.wearable.Asset;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import speech.sdk.DataMap;

/**
 * A contact the watch keeps: id, star, name, numbers and head photo (the photo's version tells the
 * watch whether its copy is current; the bitmap goes as a PNG asset).
 */
public class KeepedContact {
    private static final String KEY_CONTACT_ID = "contact_id";
    private static final String KEY_STARRED = "starred";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_PHONE_NUMBERS = "phone_numbers";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_TYPE = "type";
    private static final String KEY_HEAD_VERSION = "head_version";
    private static final String KEY_HEAD = "head";

    public static class HeadInfo {
        public Bitmap headBitmap;
        public int headVersion;
    }

    public int contactId;
    public int starred;
    public String displayName;
    /**
     * Both start non-null, so encoding can loop over the numbers and decoding can set the head
     * version without checks.
     */
    public List<PhoneNumberInfo> phoneNumbers = new ArrayList<>();
    public HeadInfo headInfo = new HeadInfo();

    public static void encodeToDataMap(KeepedContact contact, DataMap dataMap) {
        dataMap.putInt(KEY_CONTACT_ID, contact.contactId);
        dataMap.putInt(KEY_STARRED, contact.starred);
        dataMap.putString(KEY_DISPLAY_NAME, contact.displayName);
        ArrayList<DataMap> numbers = new ArrayList<>();
        for (PhoneNumberInfo info : contact.phoneNumbers) {
            DataMap number = new DataMap();
            number.putString(KEY_NUMBER, info.number);
            number.putInt(KEY_TYPE, info.type);
            numbers.add(number);
        }
        dataMap.putDataMapArrayList(KEY_PHONE_NUMBERS, numbers);
        dataMap.putInt(KEY_HEAD_VERSION, contact.headInfo.headVersion);
        if (contact.headInfo.headBitmap != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect; the whole image goes
            // as one asset.
            contact.headInfo.headBitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            dataMap.putAsset(KEY_HEAD, Asset.createFromBytes(png.toByteArray()));
        }
    }

    /** Null when the map holds no contact. The head bitmap is read by the watch, not here. */
    public static KeepedContact decodeFromDataMap(DataMap dataMap, boolean withHeadBitmap) {
        // A map without contact_id yields null, so callers must check the result before use.
        if (!dataMap.containsKey(KEY_CONTACT_ID)) {
            return null;
        }
        KeepedContact contact = new KeepedContact();
        contact.contactId = dataMap.getInt(KEY_CONTACT_ID);
        contact.starred = dataMap.getInt(KEY_STARRED);
        contact.displayName = dataMap.getString(KEY_DISPLAY_NAME);
        ArrayList<DataMap> numbers = dataMap.getDataMapArrayList(KEY_PHONE_NUMBERS);
        // A missing number list leaves the contact with an empty list instead of null.
        if (numbers != null) {
            for (DataMap number : numbers) {
                PhoneNumberInfo info = new PhoneNumberInfo();
                info.number = number.getString(KEY_NUMBER);
                info.type = number.getInt(KEY_TYPE);
                contact.phoneNumbers.add(info);
            }
        }
        contact.headInfo.headVersion = dataMap.getInt(KEY_HEAD_VERSION);
        return contact;
    }

    /** The watch's copy differs from the phone's in star, name, numbers or head version. */
    public static boolean isContactChanged(KeepedContact onWatch, KeepedContact onPhone) {
        // contactId is not compared, so two contacts with equal other fields count as unchanged;
        // the size check also guards the indexed loop below.
        if (onWatch.starred != onPhone.starred
                || !TextUtils.equals(onWatch.displayName, onPhone.displayName)
                || onWatch.headInfo.headVersion != onPhone.headInfo.headVersion
                || onWatch.phoneNumbers.size() != onPhone.phoneNumbers.size()) {
            return true;
        }
        // Numbers are compared by position: a watch list [A, B] against a phone list [B, A]
        // reports a change even though both hold the same numbers.
        for (int i = 0; i < onWatch.phoneNumbers.size(); i++) {
            PhoneNumberInfo a = onWatch.phoneNumbers.get(i);
            PhoneNumberInfo b = onPhone.phoneNumbers.get(i);
            if (!TextUtils.equals(a.number, b.number) || a.type != b.type) {
                return true;
            }
        }
        return false;
    }
}
