/*
 * Registers the "google" provider with the maps key and web client id and the "facebook" provider
 * with its app id and an empty second value, then applies the configuration once both are added.
 */
package com.torsazo.companion;

import android.content.Context;

import speech.sdk.GoogleSignInConfig;

public class ProductInitializer {
    public static void init(Context context) {
        String mgpsKey = context.getString(R.string.google_maps_key);
        String clientId = context.getString(R.string.default_web_client_id);
        GoogleSignInConfig.from(context).addProvider("google", mgpsKey, clientId);

        String fbAppId = context.getString(R.string.facebook_app_id);
        GoogleSignInConfig.from(context).addProvider("facebook", fbAppId, "");
        GoogleSignInConfig.from(context).apply();
    }
}
