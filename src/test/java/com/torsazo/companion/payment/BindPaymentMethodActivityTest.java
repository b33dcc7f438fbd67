package com.torsazo.companion.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.harness.Host;
import com.torsazo.stubs.PayServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import speech.sdk.AccountPrefs;
import speech.sdk.AppContext;

/**
 * The Alipay no-password switch: without Alipay the code's install prompt shows; with it,
 * switching on hands the proxy's sign URL to Alipay and the check on return shows it on;
 * switching off ends the agreement on the proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class BindPaymentMethodActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        AppContext.init(host.app());
        PayServer.start();
        // Emptied so that each test begins with no agreement signed on the proxy.
        PayServer.signed.clear();
        // This wwid is what the sign URL carries and what the signed set is checked against later.
        AccountPrefs.getInstance(host.app()).setWwid("wwid-7");
    }

    /**
     * Up to 500 rounds of 10 ms host idling plus 10 ms real sleep, about 5 s of wall time, then
     * asserts so a timeout fails with the condition still false.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            host.idle(10);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean shows(String text) {
        return host.describe().contains(text);
    }

    private Activity open() throws InterruptedException {
        Activity activity = host.start(new Intent(host.app(), BindPaymentMethodActivity.class));
        // The dialog closing marks the screen's loading as done, so clicks land on a ready screen.
        await(() -> host.dialog() == null);
        return activity;
    }

    @Test
    public void withoutAlipayTheSwitchAsksToInstallIt() throws Exception {
        open();
        host.click("switch_alipay");
        assertTrue(shows("Alipay is not installed"));
        assertFalse(CompanionSetting.getAliPayNoPwd());
    }

    @Test
    public void switchingOnSignsInAlipayAndSwitchingOffUnsigns() throws Exception {
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(host.app().getPackageManager()).installPackage(alipay);
        open();

        host.click("switch_alipay");
        assertTrue(host.top() instanceof BindAlipayActivity);
        host.click("confirm_submit");
        // Intents leaving the app collect in outside; the first is the one handed to Alipay.
        await(() -> !host.outside.isEmpty());
        Intent toAlipay = host.outside.get(0);
        assertEquals("alipays", toAlipay.getData().getScheme());
        assertEquals("https://pay.vendor.example/mammon/agreement?wwid=wwid-7",
                Uri.parse(toAlipay.getData().getQueryParameter("url")).toString());

        // the user signs in Alipay and comes back
        PayServer.sign("wwid-7");
        // Pause, stop and restart on the same activity stand for leaving for Alipay and coming
        // back; the restart drives the return check, which finds wwid-7 signed because of the sign
        // call above.
        Activity bind = host.top();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(bind);
        instrumentation.callActivityOnStop(bind);
        instrumentation.callActivityOnRestart(bind);
        await(() -> shows("You can pay with the watch now."));
        host.click("confirm_submit");
        assertTrue(host.top() instanceof BindPaymentMethodActivity);
        assertTrue(CompanionSetting.getAliPayNoPwd());

        // Switching off also needs the confirm, after which the proxy no longer lists wwid-7.
        host.click("switch_alipay");
        host.click("confirm_submit");
        await(() -> shows("The watch asks for a password again."));
        assertFalse(PayServer.signed.contains("wwid-7"));
        assertFalse(CompanionSetting.getAliPayNoPwd());
    }
}
