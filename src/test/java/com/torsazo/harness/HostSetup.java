package com.torsazo.harness;

import android.os.Environment;
import android.os.SystemClock;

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
import speech.sdk.SpeechClient;
import speech.sdk.SyncDataTransport;

/**
 * The host's part before each test's Application starts, as Android does it: a bind to one of the
 * app's own declared services reaches that service's real binder (App binds the speech service at
 * once), and the build is a userdebug one, so that the app's crash handler (installed by App
 * through FeedbackHelper) hands a background crash on to the default handler instead of ending the
 * test JVM with System.exit(0); that handler is the host's, as Android has one: it prints the crash
 * with its stack. Each test is a new process: the services that the last test's binds and starts
 * created are destroyed, and the data layer's process-wide parts that its service holds go
 * (a test that failed halfway may have left them).
 */
public class HostSetup implements TestEnvironmentLifecyclePlugin {
    private static final long TODAY = System.currentTimeMillis();

    static {
        // The tests' phone is in a zone where TODAY is mid-day: the tests build records around now
        // and today's start (a run at today's 01:00, a step sample a day back whose half-hour slot
        // must end before today's 00:00), which near midnight would lie ahead of the clock or in
        // another day. The start command's phone (the start profile, with or without -Dsteps)
        // keeps the machine's zone: it is the user's.
        if (!Boolean.getBoolean("startCommand")) {
            long utcHour = TODAY / 3_600_000L % 24;
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        }
    }

    @Override
    public void onSetupApplicationState() {
        if (!(System.getSecurityManager() instanceof NoExitFromCrashHandler)) {
            System.setSecurityManager(new NoExitFromCrashHandler());
        }
        // first: ending the last test's services may crash their leftover threads (e.g. an MQTT
        // link's receiver thread), and the app's crash handler must hand that on, not exit
        ShadowBuild.setType("userdebug");
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // Android's default handler, to which the app's crash handler hands a crash on (one for
            // the JVM: the crash handler installs itself once, in the first test's process)
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.println("FATAL EXCEPTION: " + thread.getName());
                e.printStackTrace();
            });
        }
        // the last process's Rx timers end with it (a leftover timeout reached for the API client
        // while this test's App bound its services, and the two binds deadlocked)
        rx.schedulers.Schedulers.shutdown();
        rx.schedulers.Schedulers.start();
        Host.newProcess(); // the API client, the bound and the started services end
        ShadowSystemBluetoothDevice.inRange.clear(); // the last test's watches are out of range
        ShadowSystemPackages.newProcess();
        ShadowSystemNotifications.newProcess(); // no listener bound yet
        try {
            MmsTracker.getInstance().release(); // the trackers registered in the last test's context
        } catch (RuntimeException alreadyGone) {
        }
        // the last process's speech client (its bind may have been cut before it connected)
        ReflectionHelpers.setStaticField(SpeechClient.class, "instance", null);
        // and its image loader (Glide keeps a process's context, threads and caches)
        ReflectionHelpers.setStaticField(com.bumptech.glide.Glide.class, "glide", null);
        // and the start of its watch features (StartupHelper.init runs again in a new process),
        // with the contact manager and the contacts' watcher that hold that test's Application
        ReflectionHelpers.setStaticField(speech.sdk.StartupHelper.class, "started", false);
        ReflectionHelpers.setStaticField(speech.sdk.ContactManager.class, "instance", null);
        ReflectionHelpers.setStaticField(speech.sdk.ContactCallsMonitor.class, "instance", null);
        // and Google's side: no account signed in, an empty Fit history (each test a new phone)
        ReflectionHelpers.setStaticField(com.google.android.gms.auth.api.signin.GoogleSignIn.class, "lastAccount", null);
        ReflectionHelpers.<java.util.List<?>>getStaticField(com.google.android.gms.fitness.HistoryClient.class, "points").clear();
        // and its notification logic (it holds that test's Application)
        ReflectionHelpers.setStaticField(com.torsazo.stream.NService.class, "sInstance", null);
        // and its watch client, whose media controls hold that test's Application and are set up
        // on its main looper (a test that ended first left them without their handler)
        ReflectionHelpers.setStaticField(com.torsazo.watch.TransmitionClient.class, "sInstance", null);
        // and its cloud message hub (it holds that test's Application): its thread ends, so that it
        // does not reconnect and take the device's MQTT session over from this process's hub
        Object hub = ReflectionHelpers.getStaticField(speech.sdk.MessageHubHolder.class, "messageHub");
        if (hub != null) {
            Object connection = ReflectionHelpers.getField(hub, "connection");
            if (connection != null) { // its MQTT client's threads end too (its ping receiver's context is gone)
                ReflectionHelpers.setField(ReflectionHelpers.getField(connection, "pingScheduler"), "started", false);
                try {
                    org.eclipse.paho.client.mqttv3.IMqttAsyncClient client = ReflectionHelpers.getField(connection, "client");
                    client.disconnectForcibly(0, 500); // 0 would wait for ever
                    client.close();
                } catch (Exception alreadyGone) {
                }
            }
            ReflectionHelpers.<android.os.Handler>getField(hub, "handler").getLooper().quit();
            ReflectionHelpers.setStaticField(speech.sdk.MessageHubHolder.class, "messageHub", null);
        }
        if (ReflectionHelpers.getStaticField(MultiQueueWriter.class, "instance") != null) {
            endDataLayer();
        }
        System.setProperty("robolectric.bindRealServices", "true");
        // a phone's build, not Robolectric's: the speech SDK takes its audio from files under "robolectric"
        ShadowBuild.setFingerprint("torsazo/phone/phone:15/HOST/1:userdebug/test-keys");
        // a phone's clock shows today's date: Android's own classes (Time.setToNow, which ends the
        // profile's year lists) read the host's clock, which Robolectric starts 100 ms after 1970;
        // each test's process starts at the same moment, as each started at 100 ms before
        SystemClock.setCurrentTimeMillis(TODAY);
        // a phone's storage is mounted when the app starts (App sets its log folder then)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the media player reads a file's duration from the file, as Android's does
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(HostSetup::mediaInfo);
        // a new process works out its file providers' roots again, under this test's folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /**
     * A media file's length, as the platform's player reads it: an AMR recording's frames (20 ms
     * each), a WAV file's samples; null (the player can't read it) for anything else.
     */
    private static org.robolectric.shadows.ShadowMediaPlayer.MediaInfo mediaInfo(
            org.robolectric.shadows.util.DataSource source) {
        byte[] bytes;
        try {
            bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                    ReflectionHelpers.<String>getField(source, "dataSource")));
        } catch (java.io.IOException | RuntimeException notAFile) {
            return null;
        }
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        String head = new String(bytes, 0, Math.min(bytes.length, 6), java.nio.charset.StandardCharsets.ISO_8859_1);
        int millis = 0;
        if (head.equals("#!AMR\n")) {
            // each frame: a header byte, then its mode's bytes (AMR-NB modes 0-7, 8 the comfort noise)
            int[] sizes = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
            for (int at = 6; at < bytes.length; at += 1 + sizes[(bytes[at] >> 3) & 0xf]) {
                millis += 20;
            }
        } else if (head.startsWith("RIFF") && bytes.length >= 44 && buffer.getInt(28) > 0) {
            // the canonical header: the byte rate at 28, the data's size at 40
            millis = (int) (buffer.getInt(40) * 1000L / buffer.getInt(28));
        } else {
            return null;
        }
        return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(millis, 0);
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

    /**
     * A process's end is the test JVM's here: a thread of an earlier test that crashes between
     * two tests (when the build type is the default one again) reaches App's crash handler, which
     * ends the process. The host refuses that exit; the thread just ends.
     */
    static class NoExitFromCrashHandler extends SecurityManager {
        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkPermission(java.security.Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                if (frame.getClassName().equals("com.torsazo.log.crash.CrashHandler")) {
                    throw new SecurityException("the crash handler of an earlier test's thread");
                }
            }
        }
    }
}
