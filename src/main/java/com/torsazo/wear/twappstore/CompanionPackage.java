package com.torsazo.wear.twappstore;

/**
 * A phone app as the watch's app store sees it: its package, and its watch part when it has one.
 */
public class CompanionPackage {
    public String packageName;
    public WearablePackage wearablePackage;
}
