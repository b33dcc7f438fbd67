package com.torsazo.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.torsazo.harness.Host;
import com.torsazo.harness.WatchLink;
import com.torsazo.speech.SpeechService;
import com.torsazo.stub.watch.StandInWatch;
import com.torsazo.watch.TransmitionClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import speech.sdk.AppContext;
import speech.sdk.DataItem;
import speech.sdk.DataMap;
import speech.sdk.MmsProto;
import speech.sdk.SignatureDigests;
import speech.sdk.StartupHelper;
import speech.sdk.WearableApi;

/**
 * The tools tests' start: the app's context, the stand-in watch connected as pairing connects it,
 * Volley, and the watch-message receivers as the launcher registers them.
 */
public abstract class WatchTestBase {
    protected static final String WATCH = "watch-node-1";
    protected final Host host = new Host();
    protected Application app;
    protected StandInWatch watch;

    @Before
    public void connectWatch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        settleStart(host);
        // the host binds the speech service that the app's initializer binds, with its real binder
        Intent speech = new Intent(app, SpeechService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(speech,
                new ComponentName(app, SpeechService.class),
                Robolectric.buildService(SpeechService.class, speech).create().get().onBind(speech));
        TransmitionClient.getInstance().setIsConnected(false); // the last test's flag: a new process starts unconnected
        WatchLink.install();
        watch = WatchLink.startWatch("00:11:22:33:44:55", "Ticwatch 3", WATCH);
        WatchLink.pair("00:11:22:33:44:55", "Ticwatch 3");
        idleUntil(() -> TransmitionClient.getInstance().isConnected());
        CompanionApplication.getInstance().initVolley();
        StartupHelper.init(app);
    }

    @After
    public void disconnectWatch() {
        WatchLink.uninstall();
        if (watch != null) {
            watch.disconnect();
        }
        try {
            TorsazoClient.destroy();
        } catch (NullPointerException e) {
            // no client was made
        }
    }

    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        host.waitFor(null, condition);
    }

    /**
     * Runs what App.onCreate left queued. It binds the speech service before a test can give the
     * host its binder (Robolectric hands the connection a null binder): that delivery is dropped.
     */
    public static void settleStart(Host host) {
        try {
            host.settle();
        } catch (NullPointerException e) {
            // the speech client's first connection, with no binder
        }
    }

    /** The next start of a service of cls that the app asked for (others are passed over), or null. */
    protected Intent nextStarted(Class<?> cls) {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the app to start a service of cls (the host runs it, as the system does). */
    protected void runStarted(Class<?> cls) throws Exception {
        boolean[] found = {false}; // each look takes the starts it reads
        host.waitFor(null, () -> found[0] || (found[0] = nextStarted(cls) != null));
        host.settle();
    }

    /** Puts a data item of the watch, as a watch app signed like this app. */
    protected void watchPuts(String path, DataMap map) throws Exception {
        String pkg = app.getPackageName();
        watch.putDataItem(path, map, pkg, SignatureDigests.getAppKey(app, pkg).signature);
    }

    /** How many data items the phone holds under the path prefix. */
    protected int itemsOnPhone(String prefix) {
        int n = 0;
        for (DataItem item : WearableApi.NODE_API.getDataItems(TorsazoClient.getInstance())
                .await(5, TimeUnit.SECONDS)) {
            n += item.getUri().getPath().startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /** The phone's item at path as the stand-in holds it, or null. */
    protected DataMap phoneItem(String path) {
        synchronized (watch) {
            for (MmsProto.Document document : watch.dataItems.values()) {
                if (document.getUrl().endsWith(path) && !document.getName().equals(WATCH)) {
                    return DataMap.fromByteArray(document.getData());
                }
            }
        }
        return null;
    }
}
