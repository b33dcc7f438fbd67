package speech.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.HashSet;

/**
 * The package names of the apps installed on the phone.
 */
public class PackageNameCollector {
    public static HashSet<String> collect(Context context) {
        HashSet<String> packages = new HashSet<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            packages.add(info.packageName);
        }
        return packages;
    }
}
