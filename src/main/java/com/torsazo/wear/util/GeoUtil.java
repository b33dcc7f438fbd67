/*
 * The GPS and Mars systems differ by an offset that delta computes from a series around a fixed
 * centre and then turns into degrees; the GPS/Mars conversions add or subtract it. The Baidu
 * conversions work on Mars points in polar form, and the GPS/Baidu pair chain the two steps.
 * calculateDistance is separate and applies the haversine formula on a sphere of EARTH_RADIUS.
 */
package com.torsazo.wear.util;

/**
 * Conversions between GPS (WGS-84), "Mars" (GCJ-02, the offset coordinates of Chinese maps) and
 * Baidu (BD-09) coordinates, and the distance between two points. Points outside China are the
 * same in GPS and Mars coordinates.
 */
public class GeoUtil {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private static final double EARTH_RADIUS = 6378137.0;

    public static GeoPoint convertGPSToMarsGeo(GeoPoint gps) {
        // (lat 40, lng 116) lies inside the box and is shifted; (lat 48.85, lng 2.35) lies outside
        // and the same object is returned.
        if (outOfChina(gps)) {
            return gps;
        }
        double[] d = delta(gps.getLat(), gps.getLng());
        return new GeoPoint(gps.getLat() + d[0], gps.getLng() + d[1]);
    }

    public static GeoPoint convertMarsGeoToGPS(GeoPoint mars) {
        if (outOfChina(mars)) {
            return mars;
        }
        // The offset is taken at the Mars point rather than at the unknown GPS point, so GPS to
        // Mars and back ends close to the start, not exactly on it.
        double[] d = delta(mars.getLat(), mars.getLng());
        return new GeoPoint(mars.getLat() - d[0], mars.getLng() - d[1]);
    }

    public static GeoPoint convertGCJToBaidu(GeoPoint mars) {
        // Polar form with longitude as x and latitude as y: radius and angle get small
        // position-dependent nudges, then the fixed shift is added. No outOfChina check applies
        // here.
        double x = mars.getLng();
        double y = mars.getLat();
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new GeoPoint(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    public static GeoPoint convertBaiduToGCJ(GeoPoint baidu) {
        // Reverses convertGCJToBaidu: the fixed shift comes off first, then the nudges, which are
        // evaluated at the shifted point.
        double x = baidu.getLng() - 0.0065;
        double y = baidu.getLat() - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new GeoPoint(z * Math.sin(theta), z * Math.cos(theta));
    }

    public static GeoPoint convertGPSToBaiduGeo(GeoPoint gps) {
        return convertGCJToBaidu(convertGPSToMarsGeo(gps));
    }

    public static GeoPoint convertBaiduToGPSGeo(GeoPoint baidu) {
        return convertMarsGeoToGPS(convertBaiduToGCJ(baidu));
    }

    /** Great-circle distance in metres between (lng1, lat1) and (lng2, lat2). */
    public static double calculateDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        // Haversine: for (lng 116, lat 39) and (lng 116, lat 40), b is 0 and a is one degree,
        // 0.0174533 rad, so s equals a and the result is about 111,319 m.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * EARTH_RADIUS;
    }

    private static boolean outOfChina(GeoPoint p) {
        return p.getLng() < 72.004 || p.getLng() > 137.8347 || p.getLat() < 0.8293 || p.getLat() > 55.8271;
    }

    private static double[] delta(double lat, double lng) {
        // x and y are offsets from longitude 105 and latitude 35; the series give raw shifts in
        // the unit of A, the radius they are divided by below.
        double x = lng - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        // magic is 1 − EE·sin²(lat). dLat is divided by the meridian radius A(1−EE)/magic^1.5 and
        // dLng by the parallel radius A·cos(lat)/√magic, each times π/180, which turns both shifts
        // into degrees.
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }
}
