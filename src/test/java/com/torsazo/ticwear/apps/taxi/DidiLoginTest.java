package com.torsazo.ticwear.apps.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.ConfirmCodeActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.WatchTestBase;
import com.torsazo.companion.magic.taxi.didi.MagicDidiBindActivity;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.stubs.TaxiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import speech.sdk.DeviceIdUtil;
import speech.sdk.SignatureDigests;

/**
 * DiDi: when the watch's order needs the texted code, the phone asks for it; fewer than 4 digits
 * can't be sent; the code goes to the watch (step 8) and logs in, and the watch hears step 7, or
 * step 9 with the server's error when the code is wrong. The watch's order gets its driver back.
 */
@RunWith(RobolectricTestRunner.class)
public class DidiLoginTest extends WatchTestBase {

    private List<Integer> steps() {
        return watch.messages.stream().filter(m -> m.getKey().equals("/taxi/create_order"))
                .map(m -> JSON.parseObject(new String(m.getValue(), StandardCharsets.UTF_8)).getInteger("step"))
                .collect(Collectors.toList());
    }

    /** The watch's order needs the texted code: the phone's code screen opens; the code texted. */
    private String askForTheCode() throws Exception {
        TaxiServer.start();
        String code = TaxiServer.textLoginCode(DeviceIdUtil.getDeviceId(app));
        watchSends(2);
        idleUntil(() -> host.top() instanceof ConfirmCodeActivity);
        assertEquals(Integer.valueOf(2), steps().get(0));
        return code;
    }

    /** The watch's taxi app hands on onebox's successful answer at step, a parcelled TaxiContext. */
    private void watchSends(int step) throws Exception {
        TaxiContext context = new TaxiContext();
        context.status = "success";
        context.step = step;
        Parcel parcel = Parcel.obtain();
        parcel.writeValue(context);
        String pkg = app.getPackageName();
        watch.sendMessage("/taxi/create_order", parcel.marshall(), pkg, SignatureDigests.getAppKey(app, pkg).signature);
    }

    /**
     * The watch orders (step 10): it hears how many drivers are asked (step 0), then, a poll 2 s
     * later, its driver (4).
     */
    @Test
    public void theWatchsOrderGetsItsDriverBack() throws Exception {
        TaxiServer.start();
        watchSends(10);
        idleUntil(() -> steps().contains(0));
        // the next poll waits on the main looper's clock, not on a held main thread: real time
        // alone, with the main looper running, sends none
        for (long until = System.currentTimeMillis() + 3000; System.currentTimeMillis() < until; ) {
            host.settle();
            Thread.sleep(10);
        }
        assertEquals(List.of(0), steps());
        idleUntil(() -> {
            host.idle(100); // each poll goes out 2 s after the last answer, on the main looper's clock
            return steps().contains(4);
        });
        assertEquals(List.of(0, 4), steps());
        String driver = watch.messages.stream().filter(m -> m.getKey().equals("/taxi/create_order"))
                .map(m -> new String(m.getValue(), StandardCharsets.UTF_8)).reduce((first, last) -> last).get();
        assertTrue(driver, JSON.parseObject(driver).getString("phone").matches("139\\d{8}"));
    }

    @Test
    public void theTextedCodeLogsInAndTheWatchHearsIt() throws Exception {
        String code = askForTheCode();
        host.type("edit_code", code.substring(0, 3));
        assertFalse(host.top().findViewById(R.id.confirm_code_btn).isEnabled());
        host.type("edit_code", code);
        assertTrue(host.top().findViewById(R.id.confirm_code_btn).isEnabled());
        host.click("confirm_code_btn");
        idleUntil(() -> {
            host.idle(100); // the login goes out 3 s after the code, on the main looper's clock
            return steps().contains(7);
        });
        assertEquals(Integer.valueOf(8), steps().get(1));
    }

    @Test
    public void aWrongCodeGivesTheWatchStep9WithTheServersError() throws Exception {
        String code = askForTheCode();
        host.type("edit_code", code.equals("0000") ? "1111" : "0000");
        host.click("confirm_code_btn");
        idleUntil(() -> {
            host.idle(100); // the login goes out 3 s after the code, on the main looper's clock
            return steps().contains(9);
        });
        assertEquals(List.of(2, 8, 9), steps());
        String error = watch.messages.stream().filter(m -> m.getKey().equals("/taxi/create_order"))
                .map(m -> JSON.parseObject(new String(m.getValue(), StandardCharsets.UTF_8)).getString("errmsg"))
                .reduce((first, last) -> last).get();
        // the server's own message (its text as the platform's charset reads it), not the network one
        assertTrue(error, !error.isEmpty() && !error.equals("网络状况不好"));
    }

    /** The user leaves the unbind screen before the server answers: the answer finds no screen. */
    @Test
    public void anUnbindAnswerAfterTheScreenIsLeftIsDropped() throws Exception {
        TaxiServer.start();
        CompanionSetting.setDidiPhone("13900001111");
        FragmentActivity screen = (FragmentActivity) host.start(new Intent(app, MagicDidiBindActivity.class));
        AtomicBoolean answered = new AtomicBoolean();
        CompanionApplication.getInstance().appRequestQueue.addRequestFinishedListener(request -> answered.set(true));
        screen.findViewById(R.id.unbind_btn).performClick();
        // the answer waits on the main looper until the screen's fragment is gone
        screen.getSupportFragmentManager().beginTransaction()
                .remove(screen.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
        idleUntil(answered::get);
    }
}
