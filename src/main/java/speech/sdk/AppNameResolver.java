package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Names inside another app's package.
 */
public class AppNameResolver {

    /**
     * The receiver class of packageName that handles media buttons, or null when it has none.
     */
    public static String resolveReceiverClass(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(packageName);
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            return null;
        }
        return receivers.get(0).activityInfo.name;
    }
}
