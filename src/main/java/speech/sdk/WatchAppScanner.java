package speech.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds the installed phone apps that carry a watch part: those whose meta-data names a ticwear
 * descriptor or a Wear beta descriptor.
 */
public class WatchAppScanner {
    public static Set<String> getWatchApps(Context context) {
        Set<String> packages = new HashSet<>();
        for (ApplicationInfo info : context.getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (info.metaData != null && (info.metaData.containsKey("com.torsazo.ticwear.app")
                    || info.metaData.containsKey("com.google.android.wearable.beta.app"))) {
                packages.add(info.packageName);
            }
        }
        return packages;
    }
}
