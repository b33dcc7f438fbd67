package speech.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Holds the Application for code that has no Context at hand, and answers process and version
 * questions about this app. App.onCreate calls init first; before that (content providers are
 * created ahead of Application.onCreate) the running Application is looked up from the platform.
 */
public class AppContext {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        if (application == null) {
            try {
                application = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return application;
    }

    public static Context get() {
        return getApplication();
    }

    public static Context getContext() {
        return getApplication();
    }

    public static Context getInstance() {
        return getApplication();
    }

    /** The full name of the process this code runs in, e.g. "com.torsazo.companion:push". */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    /** The part after ':' ("push" for "com.torsazo.companion:push"), or "main" for the main process. */
    public static String getShortProcessName(String processName) {
        int colon = processName == null ? -1 : processName.indexOf(':');
        return colon < 0 ? "main" : processName.substring(colon + 1);
    }

    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo(get());
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        return getVersionName(get());
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
