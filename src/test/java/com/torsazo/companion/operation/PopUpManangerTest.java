/*
 * Start-up pop-up tests for PopUpMananger. setUp clears its singleton through reflection so every
 * test gets a fresh queue, starts the AdServer stub and sets the manufacturer. The test first
 * sends one pop-up ad request and waits for it to finish. It then queues three pop-up tasks and
 * calls start four times; each call enables pop-ups, shows them twice, settles, and returns the
 * latest dialog. Messages sent to the screen handler are recorded by their what codes.
 */
package com.torsazo.companion.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.torsazo.companion.WearableModule;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.harness.Host;
import com.torsazo.stubs.AdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import speech.sdk.AdRequestFactory;
import speech.sdk.AppContext;
import speech.sdk.ContactPrefs;
import speech.sdk.ModuleInitializer;
import speech.sdk.PopAdStore;

/**
 * The main screen's start-up pop-ups: each start shows the first queued one by priority and no
 * more, and the pop-up ads the main screen asks for make no AD pop-up while the ad server has none.
 */
@RunWith(RobolectricTestRunner.class)
public class PopUpManangerTest {
    private final Host host = new Host();
    private final List<Integer> screenMessages = new ArrayList<>();
    /**
     * The handler runs on the main looper, so the manager's messages reach screenMessages when the
     * host settles.
     */
    private final Handler screen = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            screenMessages.add(msg.what);
        }
    };

    @Before
    public void setUp() throws Exception {
        // as App.onCreate does
        AppContext.init(host.app());
        WearableModule.getInstance().initApp(host.app(), true);
        // Without this reset, a manager kept from an earlier test would start with its old queue.
        ReflectionHelpers.setStaticField(PopUpMananger.class, "instance", null);
        AdServer.start();
        ShadowBuild.setManufacturer("Xiaomi");
    }

    /** A start of the main screen: its init enables the pop-ups, its onResume shows them. */
    private Dialog start(Activity activity) {
        // Resetting first makes getLatestDialog return null when this start shows no dialog,
        // rather than a dialog from an earlier start.
        ShadowDialog.reset();
        PopUpMananger.getInstance().setPopUpsEnabled(true);
        PopUpMananger.getInstance().showPopUps(activity, screen);
        PopUpMananger.getInstance().showPopUps(activity, screen);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void eachStartShowsTheFirstQueuedPopUpAndNoAdWhenTheServerHasNone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the main screen's start: the operation module, then the pop-up ads it asks for
        ModuleInitializer.init();
        final AtomicInteger done = new AtomicInteger();
        RequestQueue queue = WearableModule.getAppRequestQueue();
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                // Only requests whose URL contains "pop.example" count, so other traffic on the
                // shared queue does not end the wait.
                if (request.getUrl().contains("pop.example")) {
                    done.incrementAndGet();
                }
            }
        });
        queue.add(AdRequestFactory.createRequest(host.app(), 2));
        // Polls for up to 1000 rounds, idling the main looper and then sleeping 10 ms, until the
        // ad request has finished.
        for (int i = 0; i < 1000 && done.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, done.get());
        assertEquals("", PopAdStore.getInstance().getPopList());

        // queued by the contact sync, then by the main screen's first launch
        PopUpMananger.getInstance().offerTask(PopUpMananger.PopUpTask.CONTACT);
        ContactPrefs.setMessageSeen(host.app(), false);
        PopUpMananger.getInstance().offerTask(PopUpMananger.PopUpTask.VIDEO);
        PopUpMananger.getInstance().offerTask(PopUpMananger.PopUpTask.MIUI);

        // The four starts trace the priority order. The first sends message 1028 to the screen and
        // shows no dialog, the second shows the MIUI dialog, and the third shows the contacts
        // dialog even though CONTACT was offered first.
        assertNull(start(activity));
        assertEquals(List.of(1028), screenMessages);

        Dialog miui = start(activity);
        assertTrue(Host.texts(miui.getWindow().getDecorView()).contains("Keep the watch connected on MIUI"));
        miui.dismiss();

        Dialog contacts = start(activity);
        assertTrue(Host.texts(contacts.getWindow().getDecorView()).contains("Contacts cannot be synced"));
        contacts.dismiss();

        // The fourth start finds nothing left: no dialog, no new screen message, and an empty
        // saved pop-up list.
        assertNull(start(activity));
        assertEquals(List.of(1028), screenMessages);
        assertEquals("", CompanionSetting.getPopUpList());
    }
}
