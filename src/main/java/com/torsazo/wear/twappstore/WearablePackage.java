package com.torsazo.wear.twappstore;

/**
 * The watch part a phone app carries: its version, from the app's wearable descriptor.
 */
public class WearablePackage {
    public int versionCode;
    public String versionName;
}
