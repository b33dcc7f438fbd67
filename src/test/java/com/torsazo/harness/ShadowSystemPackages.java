package com.torsazo.harness;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The package manager's part in broadcasts, as Android plays it: a manifest receiver gets
 * broadcasts only while it is enabled, by the manifest (android:enabled) or by the app
 * (setComponentEnabledSetting). Robolectric registers every manifest receiver at the start; the
 * host takes the ones that are off out (offAtStart) and puts them back when the app enables them.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowSystemPackages extends ShadowApplicationPackageManager {
    /** The registrations of the manifest receivers that are off, by class name. */
    private static final Map<String, List<ShadowApplication.Wrapper>> off = new HashMap<>();

    @Implementation
    @Override
    protected void setComponentEnabledSetting(ComponentName component, int state, int flags) {
        super.setComponentEnabledSetting(component, state, flags);
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            for (ShadowApplication.Wrapper on : off.getOrDefault(component.getClassName(), new ArrayList<>())) {
                app.registerReceiver(on.broadcastReceiver, on.intentFilter, on.broadcastPermission, on.scheduler,
                        on.flags);
            }
            off.remove(component.getClassName());
        } else if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            takeOut(app, component.getClassName());
        }
    }

    /** The manifest receivers that the manifest has off (and the app has not enabled) stop receiving. */
    static void offAtStart(Application app) {
        try {
            ActivityInfo[] receivers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.MATCH_DISABLED_COMPONENTS).receivers;
            for (ActivityInfo receiver : receivers == null ? new ActivityInfo[0] : receivers) {
                if (!receiver.enabled && app.getPackageManager().getComponentEnabledSetting(new ComponentName(app,
                        receiver.name)) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    takeOut(app, receiver.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void takeOut(Application app, String name) {
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = registered.broadcastReceiver;
            if (receiver.getClass().getName().equals(name)) {
                off.computeIfAbsent(name, key -> new ArrayList<>()).add(registered);
                app.unregisterReceiver(receiver);
            }
        }
    }

    /** A new process: no receiver of the last one's is kept. */
    static void newProcess() {
        off.clear();
    }
}
