package com.torsazo.wear.util;

/**
 * Distances between points on the earth.
 */
public class LocationUtil {
    private static final double EARTH_RADIUS = 6370996.81;

    /**
     * The distance in metres between two points (longitude, latitude in degrees), on the
     * equirectangular approximation that is exact enough for short distances.
     */
    public static double getShortDistance(double lng1, double lat1, double lng2, double lat2) {
        double dLng = Math.toRadians(lng2 - lng1);
        if (dLng > Math.PI) {
            dLng -= 2 * Math.PI;
        } else if (dLng < -Math.PI) {
            dLng += 2 * Math.PI;
        }
        double x = dLng * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return EARTH_RADIUS * Math.sqrt(x * x + y * y);
    }
}
