package speech.sdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Keeps a service in the started state while it has work: isRunning tells whether the system
 * holds it started, stop lets it go (it lives on while clients are bound).
 */
public class ServiceKeeper {

    private final Service service;
    private String tag = "ServiceKeeper";
    private boolean released;

    public ServiceKeeper(Service service) {
        this.service = service;
    }

    public ServiceKeeper setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public boolean isRunning() {
        ActivityManager manager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> running = manager.getRunningServices(Integer.MAX_VALUE);
        ComponentName name = new ComponentName(service, service.getClass());
        if (running != null) {
            for (ActivityManager.RunningServiceInfo info : running) {
                if (name.equals(info.service) && info.started) {
                    return true;
                }
            }
        }
        return false;
    }

    public void stop() {
        if (!released) {
            Logger4.tag(tag).v("Stop keeping service");
            service.stopSelf();
        }
    }

    public void release() {
        released = true;
    }
}
