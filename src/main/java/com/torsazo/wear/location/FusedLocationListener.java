package com.torsazo.wear.location;

/**
 * Hears each new location of a subscription.
 */
public interface FusedLocationListener {
    void onLocationChanged(FusedLocationInfo info);
}
