/*
 * Geographic helpers that work on plain degrees. One method gives the surface distance in metres
 * between two longitude/latitude pairs using the haversine formula on a sphere. The other shifts a
 * GeoPoint2 by fixed offsets and small sinusoidal corrections.
 */
package speech.sdk;

public class CoordinateUtils {
    /**
     * Equals π·3000/180, which scales the raw coordinates into angles for the small sin/cos
     * corrections in toGcj02.
     */
    private static double xPi = 3.14159265358979324 * 3000.0 / 180.0;
    /**
     * 经纬度距离（米）
     */
    public static double distanceMeters(double lng1,double lat1,double lng2,double lat2){

        // The radius is in kilometres, which is why the result is multiplied by 1000 further down.
        final double EARTH_RADIUS = 6378.137;
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = toRadians(lng2)- toRadians(lng1);
        // Haversine central angle. For example, two points on the equator one degree of longitude
        // apart give b≈0.017453, so distance≈0.017453 and about 111319 m after scaling.
        double distance = 2*Math.asin(Math.sqrt(Math.pow(Math.sin(a/2), 2)+Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2), 2)));
        distance = distance * EARTH_RADIUS * 1000;
        return distance;
    }

    public static GeoPoint2 toGcj02(GeoPoint2 p) {
        // Invalid points come back as the very same instance, unconverted.
        if (!p.isValid()) {
            return p;
        }
        double x = p.getLng() - 0.0065;
        double y = p.getLat() - 0.006;
        // Subtracts the fixed offsets, then takes the polar radius and angle, each nudged by a
        // tiny correction, and rebuilds lat and lng from them.
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * xPi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * xPi);
        GeoPoint2 geoPoint2 = new GeoPoint2();
        geoPoint2.setLabel(p.getLabel());
        geoPoint2.setLat(z * Math.sin(theta));
        geoPoint2.setLng(z * Math.cos(theta));
        return geoPoint2;
    }

    private static double toRadians(double degree){
        return degree * Math.PI/180;
    }

}
