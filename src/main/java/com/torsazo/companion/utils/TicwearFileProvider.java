package com.torsazo.companion.utils;

import android.content.Context;
import android.support.v4.content.FileProvider;

/**
 * The app's FileProvider (declared in the manifest under the authority below), through which
 * recordings and shared files are handed to other apps.
 */
public class TicwearFileProvider extends FileProvider {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }
}
