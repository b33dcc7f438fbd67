package com.torsazo.android.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.torsazo.companion.StartEntry;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.harness.Host;
import com.torsazo.harness.Outside;
import com.torsazo.harness.WatchLink;
import com.torsazo.stub.watch.StandInWatch;
import com.torsazo.android.common.api.Status;
import com.torsazo.stubs.MqttBroker;
import com.torsazo.stubs.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import speech.sdk.AppContext;
import speech.sdk.ChannelHandler;
import speech.sdk.DeviceIdUtil;
import speech.sdk.ForwardProto;
import speech.sdk.MessageHubHolder;
import speech.sdk.MessageStore;
import speech.sdk.PushCallback;
import speech.sdk.PushProto;
import speech.sdk.PushServiceStub;
import speech.sdk.SignatureDigests;

/**
 * Push through the cloud: the launcher's start connects the app's client, which starts the push link, the push service subscribes to
 * the device's topic on the broker, registers the apps that subscribe with the push server, shows the pushes for the app once each (not the expired
 * ones), and forwards the ones marked for the watch until the watch acks them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private Application app;
    private String deviceId;
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        MqttBroker.start();
        // a new process: a new hub, and a store on this test's files
        ReflectionHelpers.setStaticField(MessageHubHolder.class, "messageHub", null);
        ReflectionHelpers.setStaticField(MessageStore.class, "instance", null);
        WatchLink.install();
        deviceId = DeviceIdUtil.getDeviceId(app);
    }

    /** The app's client connects; the push service subscribes to the device's topic. */
    private void connect() throws InterruptedException {
        host.waitFor(null, () -> TorsazoClient.getInstance(app).isConnected()
                && MessageHubHolder.getMessageHub().isConnected() && MqttBroker.isSubscribed(deviceId, deviceId));
    }

    /** The stand-in watch, paired as pairing does once the app's client is up, and linked. */
    private StandInWatch connectWatch() throws Exception {
        StandInWatch watch = WatchLink.startWatch("00:11:22:33:44:77", "Ticwatch 3", "watch-push");
        connect();
        WatchLink.pair("00:11:22:33:44:77", "Ticwatch 3");
        host.waitFor(null, () -> watch.getPhoneNodeId() != null);
        return watch;
    }

    @After
    public void tearDown() {
        WatchLink.uninstall();
    }

    private void push(String id, long expiresAt, boolean needForward) throws Exception {
        assertEquals(1, MqttBroker.publish(deviceId, Outside.pushMessage(app, deviceId, id,
                "{\"title\":\"New watch update\",\"content\":\"Tap to check\","
                        + "\"action\":\"com.torsazo.companion.action.CHECK_UPDATE\"}", expiresAt, needForward)));
    }

    @Test
    public void theLauncherStartsThePushLinkOnTheDevicesTopic() throws Exception {
        // the user has granted what the launcher's gate asks for
        shadowOf(app).grantPermissions(ReflectionHelpers.<String[]>getStaticField(StartEntry.class, "MUST_PERMISSIONS"));
        host.start(new Intent(app, StartEntry.class));
        host.waitFor(null, () -> MqttBroker.isSubscribed(deviceId, deviceId));
        assertEquals(PushApi.DeviceType.PHONE_ANDROID, PushServiceStub.getDeviceType(app));
    }

    @Test
    public void aPushIsShownOnceAndAnExpiredOneIsDropped() throws Exception {
        connect();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        push("m-1", 0, false);
        host.waitFor(null, () -> pushesShown(manager).size() == 1);
        Notification shown = pushesShown(manager).get(0);
        assertEquals("Tap to check", shadowOf(shown).getContentText().toString());

        push("m-1", 0, false);
        push("m-2", System.currentTimeMillis() - 1000, false);
        push("m-3", System.currentTimeMillis() + 60000, false);
        host.waitFor(null, () -> pushesShown(manager).size() >= 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pushesShown(manager).size());
    }

    /** The pushes' notifications (the app's services show their own too). */
    private static java.util.List<Notification> pushesShown(NotificationManager manager) {
        java.util.List<Notification> shown = new java.util.ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("New watch update".equals(String.valueOf(shadowOf(notification).getContentTitle()))) {
                shown.add(notification);
            }
        }
        return shown;
    }

    @Test
    public void anAppSubscribedForPushIsRegisteredAndStopPushUnregistersIt() throws Exception {
        PushServer.start();
        connect();
        // an app's push client, through the push service's interface
        PushServiceStub service = new PushServiceStub(app, app.getPackageName());
        PushCallback ignored = new PushCallback.Stub() {
            @Override
            public void onResult(Status status) {
            }
        };
        service.subscribeTopic(ignored, "user-1");
        host.waitFor(null, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            return "user-1".equals(PushServer.registrations.getOrDefault(deviceId, Map.of()).get(app.getPackageName()))
                    && PushUserManager.getInstance(app).findByPackageName(app.getPackageName()).getState()
                    == PushUserManager.State.REGISTER_ONLINE;
        });
        service.stopPush(ignored);
        host.waitFor(null, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            return !PushServer.packages(deviceId).contains(app.getPackageName());
        });
    }

    @Test
    public void aPushForTheWatchIsForwardedAndItsAckRemovesIt() throws Exception {
        StandInWatch watch = connectWatch();

        push("m-9", 0, true);
        host.waitFor(null, () -> {
            synchronized (watch) {
                return watch.messages.stream().anyMatch(m -> m.getKey().equals("/mms/push/forward_req"));
            }
        });
        byte[] sent;
        synchronized (watch) {
            sent = watch.messages.stream().filter(m -> m.getKey().equals("/mms/push/forward_req"))
                    .map(Map.Entry::getValue).findFirst().get();
        }
        ForwardProto.ForwardMessage forwarded = ForwardProto.ForwardMessage.parseFrom(sent);
        assertEquals("m-9", PushProto.PushMessage.parseFrom(forwarded.payload).messageId);
        assertEquals(1, MessageStore.getInstance(app).loadMessages().size());

        // the watch acks with the same id
        ForwardProto.ForwardMessage ack = new ForwardProto.ForwardMessage();
        ack.messageId = forwarded.messageId;
        watch.sendMessage("/mms/push/forward_ack", ForwardProto.ForwardMessage.toByteArray(ack),
                app.getPackageName(), SignatureDigests.getAppKey(app, app.getPackageName()).signature);
        host.waitFor(null, () -> MessageStore.getInstance(app).loadMessages().isEmpty());
        watch.disconnect();
    }

    /**
     * A push for the watch while the watch is away is kept, and goes out once the watch is back in
     * range and the app's own retry has connected it again.
     */
    @Test
    public void aPushForAnAwayWatchIsForwardedWhenTheAppsRetryReconnectsIt() throws Exception {
        StandInWatch watch = connectWatch();
        watch.disconnect();
        host.waitFor(null, () -> !ChannelHandler.getInstance().isConnected());
        push("m-8", 0, true);
        host.waitFor(null, () -> MessageStore.getInstance(app).loadMessages().size() == 1);

        WatchLink.comeBack(watch, "00:11:22:33:44:77");
        host.waitFor(null, () -> {
            host.idle(100); // until the app's next retry
            synchronized (watch) {
                return watch.messages.stream().anyMatch(m -> m.getKey().equals("/mms/push/forward_req"));
            }
        });
        watch.disconnect();
    }

    /** The push step's JSON: a push for the watch is forwarded to it; another one's notification is printed. */
    @Test
    public void thePushStepForwardsAPushForTheWatchAndShowsAnother() throws Exception {
        StandInWatch watch = connectWatch();
        Outside.step(host, "push", "{\"title\":\"Watch news\",\"content\":\"x\",\"action\":\"x\",\"needForward\":true}");
        Outside.step(host, "push", "{\"title\":\"Sale\",\"content\":\"Half price\",\"action\":\"x\"}");
        host.waitFor(null, () -> {
            synchronized (watch) {
                return watch.messages.stream().anyMatch(m -> m.getKey().equals("/mms/push/forward_req"));
            }
        });
        StringBuilder printed = new StringBuilder();
        host.waitFor(null, () -> printed.append(host.describe()).indexOf("notification: Sale: Half price") >= 0);
        watch.disconnect();
    }
}
