package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Asks, from a service (no screen at hand), whether this app may bring up a screen of its own
 * from the background, which needs the "display over other apps" permission; retry opens the
 * system page where the user grants it.
 */
public class PermissionRequester {
    private final Context context;

    public interface Listener {
        void onGranted();

        void onDenied();
    }

    public PermissionRequester(Context context) {
        this.context = context;
    }

    public void request(Listener listener) {
        if (Settings.canDrawOverlays(context)) {
            listener.onGranted();
        } else {
            listener.onDenied();
        }
    }

    public void retry() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
