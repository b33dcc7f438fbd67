package com.torsazo.companion.ticpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.torsazo.companion.WatchTestBase;
import com.torsazo.companion.ticpay.ui.BankCardInfoActivity;
import com.torsazo.companion.ticpay.ui.BankCardOperateActivity;
import com.torsazo.companion.ticpay.ui.BankSupportListActivity;
import com.torsazo.companion.ticpay.ui.PaymentCenterActivity;
import com.torsazo.stub.watch.WatchPay;
import com.torsazo.wear.msgproxy.MessageProxyClient;
import com.unionpay.tsmservice.ble.UPTsmBleAddon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import speech.sdk.BankCardManager;
import speech.sdk.CallbackMessages;
import speech.sdk.SignatureDigests;

/**
 * Bank cards on the watch, from the payment centre's bank-card tab, with the UnionPay TSM app
 * (its stand-in) installed and the stand-in watch's payment app answering.
 */
@RunWith(RobolectricTestRunner.class)
public class BankCardTest extends WatchTestBase {
    private WatchPay pay;

    @Before
    public void installUnionPay() {
        // a new process: no TSM connection, no cards, no proxy listeners yet
        for (Class<?> cls : new Class<?>[]{UPTsmBleAddon.class, BankCardManager.class,
                CallbackMessages.class, MessageProxyClient.class}) {
            ReflectionHelpers.setStaticField(cls, "instance", null);
        }
        PackageInfo tsm = new PackageInfo();
        tsm.packageName = "com.unionpay.tsmbleuniteservice";
        tsm.applicationInfo = new ApplicationInfo();
        tsm.applicationInfo.packageName = tsm.packageName;
        shadowOf(app.getPackageManager()).installPackage(tsm);
    }

    private void watchPay(boolean keyguard) throws Exception {
        String pkg = app.getPackageName();
        pay = new WatchPay(watch, pkg, SignatureDigests.getAppKey(app, pkg).signature, keyguard);
    }

    private boolean shows(String text) {
        return host.screenTexts().contains(text);
    }

    /** The bank-card tab with no card yet, then the add row: the supported banks' screen. */
    private void openAddCard(boolean keyguard) throws Exception {
        watchPay(keyguard);
        PaymentCenterActivity.start(app, PaymentCenterActivity.TAB_BANK_CARD);
        host.settle();
        // the add row may show on the watch's keyguard answer before the TSM's set-up (the watch's
        // parameters, then init) is done: the user waits for the page to load
        idleUntil(() -> host.find("layout_add").isShown()
                && BankCardManager.getInstance().hasKeyguard() == keyguard
                && ReflectionHelpers.<Boolean>getField(UPTsmBleAddon.getInstance(app), "initialized"));
        host.click("layout_add");
        assertTrue(host.top() instanceof BankSupportListActivity);
    }

    /** Ticks the agreement and goes on from the banks to the card number. */
    private void agreeAndGoOn() throws Exception {
        idleUntil(() -> shows("China Merchants Bank"));
        host.click("checkbox_agreement");
        host.click("next");
        assertTrue(host.top() instanceof BankCardOperateActivity);
    }

    @Test
    public void withoutKeyguardTheListAsksTheWatchToSetOne() throws Exception {
        openAddCard(false);
        assertTrue(shows("Set a watch screen lock"));
        host.click("set_keyguard");
        idleUntil(() -> pay.keyguardSettingOpened == 1);

        pay.setKeyguard(true);
        idleUntil(() -> shows("Supported banks"));
    }

    @Test
    public void withKeyguardTheBanksAreListedAndNextNeedsTheAgreement() throws Exception {
        openAddCard(true);
        idleUntil(() -> shows("Shanghai Pudong Development Bank"));
        assertTrue(shows("ICBC"));
        host.click("next");
        assertEquals("Read and accept the user agreement first.", host.newToast());
        assertTrue(host.top() instanceof BankSupportListActivity);
        agreeAndGoOn();
    }

    @Test
    public void anAddedCardIsActivatedWithTheTextedCodeAndListed() throws Exception {
        openAddCard(true);
        agreeAndGoOn();
        host.type("number_et", "6225880000001234");
        assertEquals("6225 8800 0000 1234", ((TextView) host.find("number_et")).getText().toString());
        host.click("next");
        // applied: the card is on the watch, to be activated
        idleUntil(() -> host.top() instanceof BankCardInfoActivity);
        assertTrue(shows("Not activated"));
        host.click("activate");
        idleUntil(() -> shows("Enter the code texted to your phone"));
        assertTrue(shows("Resend in 60 s"));
        host.type("number_et", "000000".equals(UPTsmBleAddon.texted.get("mpan-1")) ? "111111" : "000000");
        host.click("next");
        assertTrue(shows("Wrong verification code."));
        // a new code may be asked for once the 60 s have run out
        host.idle(61_000);
        assertTrue(shows("Resend code"));
        host.click("timer");
        idleUntil(() -> shows("Resend in 60 s"));
        host.type("number_et", UPTsmBleAddon.texted.get("mpan-1"));
        host.click("next");

        idleUntil(() -> host.top() instanceof PaymentCenterActivity && shows("**** 1234"));
        assertTrue(shows("Default card"));
        host.click("**** 1234");
        assertTrue(host.top() instanceof BankCardInfoActivity);
        assertTrue(shows("Active"));
        assertTrue(shows("China Merchants Bank debit card"));
    }

    @Test
    public void aCardNumberTheBinCheckRefusesShowsTheError() throws Exception {
        openAddCard(true);
        agreeAndGoOn();
        host.type("number_et", "6011000000000004");
        host.click("next");
        idleUntil(() -> shows("This card is not supported."));
        assertTrue(host.top() instanceof BankCardOperateActivity);
    }
}
