/*
 * Starts the payment centre on its bus-card tab, checks that this tab is selected with no UnionPay
 * notice, then clicks the bank-card tab and checks that the notice shows there.
 */
package com.torsazo.companion.ticpay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torsazo.companion.ticpay.ui.PaymentCenterActivity;
import com.torsazo.harness.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speech.sdk.AppContext;

/** The payment centre opens on the tab asked for; its bank-card tab needs the UnionPay app. */
@RunWith(RobolectricTestRunner.class)
public class PaymentCenterActivityTest {
    private final Host host = new Host();

    @Test
    public void opensOnTheTabAskedForAndTheBankTabAsksForUnionPay() {
        AppContext.init(host.app());
        PaymentCenterActivity.start(host.app(), PaymentCenterActivity.TAB_BUS_CARD);
        // settle runs the main looper and puts the activity that start recorded on top of the
        // Host's stack, so find and screenTexts read the new screen.
        host.settle();
        assertTrue(host.find("tab_bus_card").isSelected());
        assertFalse(host.screenTexts().contains("UnionPay is not installed"));

        // click takes "tab_bank_card" as an id name before any text, then settles before the
        // assertions.
        host.click("tab_bank_card");
        assertTrue(host.find("tab_bank_card").isSelected());
        assertTrue(host.screenTexts().contains("UnionPay is not installed"));
    }
}
