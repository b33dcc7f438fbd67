/*
 * Checks whether a package is installed by asking PackageManager for it; the NameNotFoundException
 * for an unknown package gives false.
 */
package speech.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether another app is on the phone.
 */
public class AppInstallUtils {

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
