/*
 * Reads and writes the notification switches and the blacklists in one private SharedPreferences
 * file, always through pref(). The user blacklist is stored as a string set under one key. Each
 * change copies it into a new HashSet, edits the copy and writes it back with apply. A second set
 * records the last list that the server sent, and a timestamp limits how often the server is
 * asked; updateBlackListFromServer merges the server's additions into the user blacklist in
 * Volley's response callback.
 */
package com.torsazo.companion;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import speech.sdk.Logger2;

/**
 * The notification switches of NotificationActivity (one preference file, the same keys) and the
 * blacklist of apps whose notifications stay on the phone: the user's choices, the watch's and the
 * list the server pulls in (at most once a day).
 */
public class NotificationDataSetting {
    private static final String TAG = "NotificationDataSetting";
    static final String BLACKLIST_URL =
            "http://config.example/api/config/mobile/extra/notification_blacklist";
    private static final String KEY_BLACKLIST = "black_list";
    private static final String KEY_SERVER_BLACKLIST = "server_black_list";
    private static final String KEY_BLACKLIST_UPDATE_TIME = "black_list_update_time";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long BLACKLIST_UPDATE_INTERVAL = 24 * 60 * 60 * 1000L;

    private static SharedPreferences pref(Context context) {
        // NotificationActivity's file (NotificationActivity.getPref)
        return context.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);
    }

    /**
     * Unset switches fall back to these defaults: preview and vibrate on, the rest off.
     */
    public static boolean getIsMessagePreview(Context context) {
        return pref(context).getBoolean("message_preview", true);
    }

    public static boolean getIsMessagePrivacy(Context context) {
        return pref(context).getBoolean("message_privacy", false);
    }

    public static boolean getIsQQMessage(Context context) {
        return pref(context).getBoolean("message_qq", false);
    }

    public static boolean getIsSms(Context context) {
        return pref(context).getBoolean("message_sms", false);
    }

    public static boolean isSkipWhenScreenOn(Context context) {
        return pref(context).getBoolean("screen_on_skip", false);
    }

    public static boolean getIsMessageVibrate(Context context) {
        return pref(context).getBoolean("message_vibrate", true);
    }

    public static List<String> getBlacklistPackageName(Context context) {
        // Returns a copy, so callers may change the list without touching what is stored; a
        // missing key gives an empty list.
        return new ArrayList<String>(pref(context).getStringSet(KEY_BLACKLIST, new HashSet<String>()));
    }

    public static void addAppToBlackList(Context context, String packageName) {
        // Copied into a set again because the set held by SharedPreferences must not be changed in
        // place; adding a package that is already there leaves the set as it was.
        Set<String> blacklist = new HashSet<String>(getBlacklistPackageName(context));
        blacklist.add(packageName);
        pref(context).edit().putStringSet(KEY_BLACKLIST, blacklist).apply();
    }

    public static void removeAppFromBlackList(Context context, String packageName) {
        Set<String> blacklist = new HashSet<String>(getBlacklistPackageName(context));
        // Removing a package that is not on the list still writes the unchanged set back.
        blacklist.remove(packageName);
        pref(context).edit().putStringSet(KEY_BLACKLIST, blacklist).apply();
    }

    /** The watch's "don't show this app's notifications". */
    public static void setBlacklistFromWatch(Context context, String packageName) {
        addAppToBlackList(context, packageName);
    }

    public static boolean needUpdateBlackListFromServer(Context context) {
        long last = pref(context).getLong(KEY_BLACKLIST_UPDATE_TIME, 0);
        // With no stored time, the default 0 makes the first check true; after that it turns true
        // only once more than 86,400,000 ms have passed since the last successful pull.
        return System.currentTimeMillis() - last > BLACKLIST_UPDATE_INTERVAL;
    }

    /**
     * The server answers a JSON array of package names. Packages new to the server's list join the
     * blacklist; one the user took off the blacklist stays off while the server keeps listing it.
     */
    public static void updateBlackListFromServer(final Context context, RequestQueue queue) {
        queue.add(new JsonArrayRequest(BLACKLIST_URL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                SharedPreferences pref = pref(context);
                // before is what the server sent last time, and only packages absent from it count
                // as new. Example: before {a, b}, user blacklist {a}, server now sends [b, c]: c
                // is added, b is not added back because the user had removed it, giving the
                // blacklist {a, c} and the stored server list {b, c}. A package that the server
                // drops, like a, stays on the user blacklist.
                Set<String> before = pref.getStringSet(KEY_SERVER_BLACKLIST, new HashSet<String>());
                Set<String> server = new HashSet<String>();
                Set<String> blacklist = new HashSet<String>(getBlacklistPackageName(context));
                for (int i = 0; i < response.length(); i++) {
                    String pkg = response.optString(i);
                    server.add(pkg);
                    if (!before.contains(pkg)) {
                        blacklist.add(pkg);
                    }
                }
                // All three keys go in one edit, so the time only moves on together with the
                // lists; a failed request writes nothing, so needUpdateBlackListFromServer stays
                // true and the next check asks again.
                pref.edit().putStringSet(KEY_BLACKLIST, blacklist)
                        .putStringSet(KEY_SERVER_BLACKLIST, server)
                        .putLong(KEY_BLACKLIST_UPDATE_TIME, System.currentTimeMillis()).apply();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.info(TAG, "blacklist pull failed: " + error);
            }
        }));
    }
}
