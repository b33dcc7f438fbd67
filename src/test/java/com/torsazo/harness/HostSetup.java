package com.torsazo.harness;

import android.os.Environment;

import com.torsazo.android.track.MmsTracker;
import com.torsazo.android.transport.MultiQueueWriter;
import com.torsazo.companion.TorsazoClient;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import speech.sdk.AssetStorage;
import speech.sdk.AssetStore;
import speech.sdk.AssetTransport;
import speech.sdk.ChannelHandler;
import speech.sdk.DataItemService;
import speech.sdk.GcHandler;
import speech.sdk.MessageDispatcher2;
import speech.sdk.MultiQueueReader;
import speech.sdk.NodeService;
import speech.sdk.SyncDataTransport;

/**
 * The host's part before each test's Application starts, as Android does it: a bind to one of the
 * app's own declared services reaches that service's real binder (App binds the speech service at
 * once), and the build is a userdebug one, so that the app's crash handler (installed by App
 * through FeedbackHelper) hands a background crash on to the JVM's handler instead of ending the
 * test JVM with System.exit(0). Each test is a new process: the services that the last test's
 * binds created are destroyed, and the data layer's process-wide parts that its service holds go
 * (a test that failed halfway may have left them).
 */
public class HostSetup implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        WatchLink.destroyBoundServices();
        try {
            MmsTracker.getInstance().release(); // the trackers registered in the last test's context
        } catch (RuntimeException alreadyGone) {
        }
        if (ReflectionHelpers.getStaticField(MultiQueueWriter.class, "instance") != null) {
            endDataLayer();
        }
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowBuild.setType("userdebug");
        // a phone's storage is mounted when the app starts (App sets its log folder then)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Each part as unregisterComponents lets it go; all of them were made when the writer was. */
    private static void endDataLayer() {
        Runnable[] ends = {() -> ChannelHandler.getInstance().destroy(), MessageDispatcher2::release,
                SyncDataTransport::release, NodeService::release, AssetTransport::release, AssetStore::release,
                DataItemService::release, MultiQueueReader::release, MultiQueueWriter::shutdown,
                GcHandler::resetInstance, AssetStorage::closeInstance, TorsazoClient::destroy};
        for (Runnable end : ends) {
            try {
                end.run();
            } catch (RuntimeException alreadyGone) {
            }
        }
    }
}
