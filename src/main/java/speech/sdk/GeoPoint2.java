/*
 * Holds a latitude, longitude and label, and creates points from raw numbers, strings or a
 * location fix. A point with either coordinate exactly 0.0 counts as invalid, and parse returns
 * such a point for bad input instead of null. applyOffset converts a valid point into a new one by
 * perturbing its polar radius and angle and then adding fixed latitude and longitude shifts.
 */
package speech.sdk;

import com.torsazo.wear.location.FusedLocationInfo;

public class GeoPoint2 {
    private double lat = 0.0d;
    private double lng = 0.0d;
    private String label = "";

    private static double X_PI = 52.35987755982988;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * Example: (0.0, 116.4) is invalid, so points on the equator or prime meridian are rejected
     * along with the parse fallback.
     */
    public boolean isValid() {
        if (lat == 0.0d || lng == 0.0d) {
            return false;
        } else {
            return true;
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public static GeoPoint2 of(double lat, double lng) {
        GeoPoint2 point = new GeoPoint2();
        point.lat = lat;
        point.lng = lng;

        return point;
    }

    /** The point of a location fix, labelled with its address; null when there is no fix. */
    public static GeoPoint2 fromLabel(FusedLocationInfo info) {
        if (info == null) {
            return null;
        }
        GeoPoint2 point = of(info.getLatitude(), info.getLongitude());
        point.setLabel(info.getAddress());
        return point;
    }

    /**
     * Never returns null: an unparsable or null string gives (0, 0), which isValid rejects.
     * Example: parse("abc", "1") gives [lat=0.0, lng=0.0].
     */
    public static GeoPoint2 parse(String latString, String lngString) {
        GeoPoint2 point = null;
        try {
            double lat = Double.valueOf(latString).doubleValue();
            double lng = Double.valueOf(lngString).doubleValue();
            point = GeoPoint2.of(lat, lng);
        } catch (Exception e) {
            point = GeoPoint2.of(0.0, 0.0);
        }

        return point;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('[')
                .append("lat=")
                .append(this.lat)
                .append(", ")
                .append("lng=")
                .append(this.lng)
                .append(']');
        return builder.toString();
    }

    public static GeoPoint2 applyOffset(final GeoPoint2 from) {
        // An invalid point is returned as the same instance; a valid one yields a new object that
        // keeps the label.
        if (!from.isValid()) {
            return from;
        }

        // polar radius and angle of the point, each slightly perturbed
        double x = from.getLng();
        // Longitude is used as x and latitude as y, so the radius and angle are in degrees.
        double y = from.getLat();
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);

        // back to lat/lng with a fixed shift
        double bdLat = z * Math.sin(theta) + 0.006;
        double bdLng = z * Math.cos(theta) + 0.0065;

        GeoPoint2 to = new GeoPoint2();
        to.setLabel(from.getLabel());
        to.setLat(bdLat);
        to.setLng(bdLng);

        return to;
    }
}
