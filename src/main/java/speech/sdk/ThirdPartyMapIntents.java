/*
 * Turns route and marker requests into Intents for four map apps, choosing the URI format by
 * package name. Travel modes arrive as Chinese labels and are rewritten into each app's own codes.
 * getInstalledMapPackages checks those same four package names through the PackageManager. A
 * caller can pick a package from that list and pass it to a builder. Any other package name makes
 * the builders throw ThirdPartyMapException.
 */
package speech.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.torsazo.watch.thirdmap.ThirdPartyMapException;

import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * MapIntents
 */
public class ThirdPartyMapIntents {


    public static Intent buildRouteIntent(String srcLat, String srcLng, String srcName, String destName,
                                          String destLat, String destLng,
                                          String packageName, String travelMode ,String region, String inputRegion)
            throws ThirdPartyMapException, URISyntaxException {
        // Both points are converted, but only the com.autonavi.minimap branch reads the converted
        // values. The Baidu and Sogou branches use the raw strings, and the Google branch uses
        // only the names.
        GeoPoint2 fromGPS = GeoPoint2.parse(srcLat, srcLng);
        GeoPoint2 toGPS = GeoPoint2.parse(destLat, destLng);

        fromGPS = CoordinateUtils.toGcj02(fromGPS);
        toGPS = CoordinateUtils.toGcj02(toGPS);

        Intent intent;
        // packageName and travelMode are compared with equals on the argument itself, so either
        // being null throws NullPointerException.
        if (packageName.equals("com.baidu.BaiduMap")) {
            // The labels for driving, walking and transit become the Baidu mode words. Any other
            // value is passed through unchanged.
            if(travelMode.equals("驾车"))
            {
                travelMode = "driving";
            }
            else if(travelMode.equals("步行"))
            {
                travelMode = "walking";
            }
            else if(travelMode.equals("公交"))
            {
                travelMode = "transit";
            }


            // Transit routes send a single region parameter. Other modes send separate
            // origin_region and destination_region values.
            if(travelMode.equals("transit")){

                String path  = "intent://map/direction?" +
                             "origin=latlng:" + srcLat + "," + srcLng + "|name:" + srcName +
                             "&destination=" + destName + "&mode=" + travelMode + "&region=" + region + "&referer=ExampleCo|示例应用#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";

                 // Intent.getIntent parses the intent: URI, with its scheme and package given
                 // after #Intent. A malformed string raises URISyntaxException to the caller.
                 intent = Intent.getIntent(path);
            }else{


             String   path  = "intent://map/direction?" +
                        "origin=latlng:" + srcLat + "," + srcLng + "|name:" + srcName +
                        "&destination=" + destName + "&mode=" + travelMode + "&origin_region=" + region + "&destination_region=" + inputRegion + "&referer=ExampleCo|示例应用#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
                    intent = Intent.getIntent(path);


            }



        } else if (packageName.equals("com.autonavi.minimap")) {

            // Here the three labels become numeric codes: driving 2, walking 4, transit 1. Unknown
            // modes again pass through unchanged.
            if(travelMode.equals("驾车"))
            {
                travelMode = "2";
            }
            else if(travelMode.equals("步行"))
            {
                travelMode = "4";
            }
            else if(travelMode.equals("公交"))
            {
                travelMode = "1";
            }
            String source = "示例应用";
            // This is the only route branch that sends the converted coordinates.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "androidamap://route?sourceApplication=" + source + 
                    "&slat=" + fromGPS.getLat() + "&slon=" + fromGPS.getLng() + "&sname=" + srcName +
                            "&dlat=" + toGPS.getLat() + "&dlon=" + toGPS.getLng() + "&dname=" + destName +
                    "&dev=0&m=2&t=" + travelMode+"&showType=1"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Setting the package makes the view intent resolve only to that app.
            intent.setPackage("com.autonavi.minimap");

        } else if (packageName.equals("com.google.android.apps.maps")) {

            Log.d("DEBUG",srcName);
            // The Google Maps branch maps modes to the dirflg letters d, w and r.
            if(travelMode.equals("驾车"))
            {
                travelMode = "d";
            }
            else if(travelMode.equals("步行"))
            {
                travelMode = "w";
            }
            else if(travelMode.equals("公交"))
            {
                travelMode = "r";
            }

            // Start and end are given by name only. The coordinate arguments are not used here.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://ditu.google.cn/maps?f=d&source=s_d" + "&saddr="
                            + srcName + "&daddr=" + destName + "&dirflg=" + travelMode + "&hl=zh"));
            intent.addFlags(0);
            // The explicit component fixes the target activity inside the maps app.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

        } else if (packageName.equals("com.sogou.map.android.maps")) {

            String m;

            // Unlike the other branches, an unknown mode here falls back to driving (d) instead of
            // passing through.
            if (travelMode.equals("驾车")) {
                m = "d";
            } else if (travelMode.equals("步行")) {
                m = "w";
            } else if (travelMode.equals("公交")) {
                m = "b";
            } else {
                m = "d";
            }

            // Each endpoint is written as lat,lng(name), using the raw string coordinates.
            String src = srcLat + "," + srcLng + "(" + srcName + ")";
            String dest = destLat + "," + destLng + "(" + destName + ")";

            Uri webUrl = Uri.parse("http://map.sogou.com/map_api?"
                    + "from=" + src + "&to=" + dest
                    + "&by=" + m);

            intent = new Intent(Intent.ACTION_VIEW, webUrl);
            intent.setPackage("com.sogou.map.android.maps");
        } else {
            // This is reached for any package other than the four handled above.
            throw new ThirdPartyMapException("No third party map install");
        }
        return intent;
    }

    public static Intent buildMarkerIntent(String desc, String packageName, String lat, String lng,
                                           String title)
            throws ThirdPartyMapException, URISyntaxException {
        Log.d("DEBUG",desc);
        GeoPoint2 gps = GeoPoint2.parse(lat, lng);
        gps = CoordinateUtils.toGcj02(gps);
        // The Baidu marker uses the raw lat and lng strings. The other three branches use the
        // converted point.
        if (packageName.equals("com.baidu.BaiduMap")) {
            String path = "intent://map/marker?location=" + lat+ "," + lng +
                    "&title=" + title + "&content=" + desc + "&src="+"ExampleCo|shiliyingyong#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
            Log.d("ThirdPartyMapManager",path);
            return  Intent.getIntent(path);
        } else if (packageName.equals("com.autonavi.minimap")) {
            String source = "示例应用";

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("androidamap://viewMap?sourceApplication="+source+"&poiname=" + title + "&lat=" +
                            gps.getLat() + "&lon=" + gps.getLng() + "&dev=0"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage("com.autonavi.minimap");
            return intent;

        } else if (packageName.equals("com.google.android.apps.maps")) {
            // The query places the title at the converted coordinates, written as title@lat,lng.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
                    + title + "@" + gps.getLat() + "," + gps.getLng()));
            intent.addFlags(0);
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            return intent;
        } else if ("com.sogou.map.android.maps".equals(packageName)) {
            String url = "http://map.sogou.com/map_api?" +
                    "what=" + title + "@" + gps.getLat() + "," + gps.getLng();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.sogou.map.android.maps");
            return intent;
        } else {
            // Any unsupported package ends here, the same as in buildRouteIntent.
            throw new ThirdPartyMapException("No third party map install");
        }
    }

    @SuppressLint("SdCardPath")
    private static boolean isPackageInstalled(Context context, String pkgName) {
        // A null or empty name counts as not installed, without asking the PackageManager.
        if (pkgName == null || "".equals(pkgName)) {
            return false;
        }
        try {
            // With flags 0 the lookup succeeds only for a package visible to this app. A missing
            // package throws NameNotFoundException, which becomes false.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(pkgName, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * 获取设备已安装的可用地图应用
     */
    public static ArrayList<String> getInstalledMapPackages(Context context) {
        // The list keeps a fixed order (Baidu, minimap, Google, Sogou) and is empty when none of
        // them is installed.
        ArrayList<String> packages = new ArrayList<>();
        if (isPackageInstalled(context, "com.baidu.BaiduMap")) {
            packages.add("com.baidu.BaiduMap");
        }
        if (isPackageInstalled(context, "com.autonavi.minimap")) {
            packages.add("com.autonavi.minimap");
        }
        if (isPackageInstalled(context, "com.google.android.apps.maps")) {
            packages.add("com.google.android.apps.maps");
        }
        if (isPackageInstalled(context, "com.sogou.map.android.maps")) {
            packages.add("com.sogou.map.android.maps");
        }

        return packages;
    }
}
