/*
 * Handles action messages by path: navigation requests go to an installed map app or a map
 * chooser, phone requests place a call, and open-on-phone requests show a URL in BrowserActivity
 * once a permission request is granted. decodeMessage turns each JSON message body into either a
 * String or NavigationData. receiveMessage catches and logs every exception from the handlers, so
 * the sender gets no reply on failure. startNavigation is public and static, so it can be used
 * without a message.
 */
package com.torsazo.watch.apps.speech;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.R;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.thirdmap.ThirdPartyMapChooseActivity;
import com.torsazo.watch.thirdmap.ThirdPartyMapException;

import java.io.Serializable;
import java.net.URISyntaxException;

import speech.sdk.MessageEvent;
import speech.sdk.JsonParser;
import speech.sdk.WakeLockUtils;
import speech.sdk.PermissionRequester;
import speech.sdk.ThirdPartyMapIntents;

public class OneBoxActionMessageReceiver implements MessageTargetReceiver {
    private static String TAG = "OneBoxActionReciver";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext context) {
        final MessageEvent messageEvent = context.getMessageEvent();
        final Context mContext = context.getContext();
        String path = messageEvent.getPath();
        // This runs before path matching, so it happens for every message, including paths that
        // match none of the branches below.
        WakeLockUtils.acquireWakeLock(mContext);

        try {
            if ("/action/onebox/navigation".equals(path)) {
                navigate(messageEvent, mContext);
            } else if ("/action/onebox/phone".equals(path)) {
                callPhone(messageEvent, mContext);
            } else if ("/action/onebox/open_on_phone".equals(path)) {
                openOnPhone(messageEvent, mContext);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to process onebox action.", e);
        }
    }

    /**
     * The listener captures the decoded string and uses it only when PermissionRequester reports a
     * grant; a denial calls retry on the same requester.
     */
    private void openOnPhone(final MessageEvent message, final Context context) {
        final String url = decodeMessage(message, String.class);
        final PermissionRequester
                requester = new PermissionRequester(context);
        requester.request(new PermissionRequester.Listener() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(context, BrowserActivity.class);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, and this context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", url);
                context.startActivity(intent);
            }

            @Override
            public void onDenied() {
                requester.retry();
            }
        });
    }

    /**
     * A null or empty number does nothing. Otherwise, for example, 12345 becomes the URI
     * tel:12345, and ACTION_CALL places the call directly instead of opening the dialer, which
     * needs the CALL_PHONE permission.
     */
    private void callPhone(MessageEvent message, Context context) {
        String phoneNumber = decodeMessage(message, String.class);
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(intent);
        }
    }

    /**
     * Coordinates are accepted only when a point splits into exactly two parts. For example
     * "39.9,116.4" gives lat 39.9 and lng 116.4, while "1,2,3" or an empty point leaves both null.
     */
    private void navigate(MessageEvent message, Context context) {
        NavigationData navigationData = decodeMessage(message, NavigationData.class);

        String[] temp = NavigationData.splitLatAndLng(navigationData.startPoint);
        String startLat = null;
        String startLng = null;
        if (null != temp && temp.length == 2) {
            startLat = temp[0];
            startLng = temp[1];
        }

        String endLat = null;
        String endLng = null;
        temp = NavigationData.splitLatAndLng(navigationData.endPoint);
        if (null != temp && temp.length == 2) {
            endLat = temp[0];
            endLng = temp[1];
        }

        if (TextUtils.isEmpty(navigationData.startAddress)) {
            navigationData.startAddress = "";
        }

        // default value for mode
        if (TextUtils.isEmpty(navigationData.mode)) {
            navigationData.mode = "驾车";
        }

        // The cities are never filled in here, so startNavigation always receives null for both.
        String startCity = null;
        String endCity = null;

        startNavigation(context, navigationData.startAddress, navigationData.endAddress,
                startLat, startLng, endLat, endLng, navigationData.mode, startCity, endCity);
    }

    /**
     * The payload bytes become a String in the platform default charset, which is UTF-8 on
     * Android, before JSON decoding into the requested type.
     */
    private <T> T decodeMessage(MessageEvent message, Class<T> targetClass) {
        final byte[] data = message.getData();
        return JsonParser.fromJson(new String(data), targetClass);
    }

    /**
     * The number of installed map packages decides the path. None shows a toast, and one is
     * launched directly. With more than one, the package saved under defaultPOIMap in the setting
     * preferences is launched if it is still installed; otherwise ThirdPartyMapChooseActivity
     * opens with every route value as an extra.
     */
    public static void startNavigation(
            Context context, String startAddress,
            String endAddress, String currentLat, String currentLng,
            String endLat, String endLng, String mode,
            String startCity, String endCity) {
        //Choose a way to navigate
        if (ThirdPartyMapIntents.getInstalledMapPackages(context).size() == 0) {
            // Currently no map application available.
            Toast.makeText(context, R.string.no_map, Toast.LENGTH_SHORT).show();
        } else if (ThirdPartyMapIntents.getInstalledMapPackages(context).size() == 1) {
            // Only one map application available, launch it directly.
            launchMap(startAddress, currentLat, currentLng, endAddress,
                    ThirdPartyMapIntents.getInstalledMapPackages(context).get(0), context, mode,
                    endLat, endLng, startCity, endCity);
        } else {
            // User has multiple options. Check if user has specified the default map application
            String targetPackageName =
                    context.getSharedPreferences("setting", Context.MODE_PRIVATE)
                            .getString("defaultPOIMap", "");
            if (!TextUtils.isEmpty(targetPackageName)
                    && ThirdPartyMapIntents.getInstalledMapPackages(context)
                    .contains(targetPackageName)) {
                launchMap(startAddress, currentLat, currentLng, endAddress,
                        targetPackageName, context, mode, endLat, endLng, startCity, endCity);
            } else {
                // Launch the ThirdPartyMapChooseActivity to allow user to pick a map application.
                Intent intent = new Intent();
                intent.setClass(context, ThirdPartyMapChooseActivity.class);
                // The start address goes under the key centerAddress and the current position
                // under lat and lng, which matches the parameter names launchMap uses.
                intent.putExtra("centerAddress", startAddress);
                intent.putExtra("endAddress", endAddress);
                intent.putExtra("lat", currentLat);
                intent.putExtra("lng", currentLng);
                intent.putExtra("endLat", endLat);
                intent.putExtra("endLng", endLng);
                intent.putExtra("mode", mode);
                intent.putExtra("startCity", startCity);
                intent.putExtra("endCity", endCity);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Builds a route intent for one package and starts it in a new task. Any exception from
     * building or starting it is only logged, so the user sees nothing when the map app cannot be
     * opened.
     */
    private static void launchMap(String centerAddress, String lat, String lng,
                                  String endAddress, String targetPackageName, Context context,
                                  String mode, String endLat, String endLng,
                                  String startCity, String endCity) {
        try {
            Intent intent = ThirdPartyMapIntents.buildRouteIntent(
                    lat, lng, centerAddress, endAddress, endLat, endLng,
                    targetPackageName, mode, startCity, endCity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ThirdPartyMapException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (URISyntaxException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static class NavigationData implements Serializable {
        public String startAddress;
        public String startPoint;
        public String endAddress;
        public String endPoint;
        public String mode; // 驾车 = drive

        /**
         * Returns null for a null or empty point, and otherwise a plain comma split with no
         * trimming. String.split drops trailing empty parts, so "39.9," gives one element and
         * navigate treats it as having no coordinates.
         */
        public static String[] splitLatAndLng(String point) {
            if (TextUtils.isEmpty(point)) {
                return null;
            }

            return point.split(",");
        }
    }
}
