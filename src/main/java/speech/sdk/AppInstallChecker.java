package speech.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether an app is installed on the phone.
 */
public class AppInstallChecker {
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
