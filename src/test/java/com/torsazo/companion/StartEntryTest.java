/*
 * Drives the launcher activity from three starting states. With no permissions and no account, a
 * permission gate comes first, and either a grant leads on to login or a cancel ends the launcher.
 * With permissions granted, an account saved and the started flag set, the payment action goes
 * straight to the payment centre. Both gate tests pass the same results array, so their outcome
 * follows whether the shadow app holds the permissions.
 */
package com.torsazo.companion;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.torsazo.companion.account.home.AccountHomeActivity;
import com.torsazo.companion.base.perms.PermissionActivity;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.companion.ticpay.ui.PaymentCenterActivity;
import com.torsazo.harness.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speech.sdk.AccountInfo2;
import speech.sdk.AccountPrefsStore;

@RunWith(RobolectricTestRunner.class)
public class StartEntryTest {
    private final Host host = new Host();

    /**
     * The permissions granted on the shadow app: in the granting test before the gate's callback,
     * and in the payment test before launch.
     */
    private static final String[] START_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.CAMERA, Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.ANSWER_PHONE_CALLS};

    /** The launcher with no permissions and no account: the permission gate comes first. */
    private PermissionActivity startAtTheGate() {
        // With nothing granted, the launcher's first screen must be the permission gate.
        host.start(new Intent(host.app(), StartEntry.class));
        assertTrue(host.top() instanceof PermissionActivity);
        return (PermissionActivity) host.top();
    }

    @Test
    public void grantingAtTheGateGoesOnToLogInWithPairingNext() {
        PermissionActivity gate = startAtTheGate();
        grantStartPermissions();
        // new int[n] is all zeros, and 0 is PERMISSION_GRANTED, for every entry of the array.
        gate.onRequestPermissionsResult(1, START_PERMISSIONS, new int[START_PERMISSIONS.length]);
        host.settle();
        // One second of idle lets the gate hand over to the next screen.
        host.idle(1000);

        assertTrue(host.top() instanceof AccountHomeActivity);
        // The login screen carries the intent to open after login; here it is the QR scan screen
        // for pairing.
        Intent follow = host.top().getIntent().getParcelableExtra(AccountHomeActivity.EXTRA_FOLLOW_INTENT);
        assertTrue(follow.getComponent().getClassName().endsWith("ScanQrActivity"));
    }

    @Test
    public void denyingAtTheGateEndsTheLauncher() {
        PermissionActivity gate = startAtTheGate();
        // still not granted: the gate explains why in a dialog, and the user cancels it
        gate.onRequestPermissionsResult(1, START_PERMISSIONS, new int[START_PERMISSIONS.length]);
        // Cancelling the explanation dialog ends the gate and the launcher with it, leaving no
        // activity on top.
        host.click("Cancel");

        assertNull(host.top());
    }

    private void grantStartPermissions() {
        shadowOf(host.app()).grantPermissions(START_PERMISSIONS);
    }

    @Test
    public void paymentActionOpensThePaymentCentreWhenLoggedInAndPaired() {
        // Granted permissions, a saved account and the started flag are the logged-in and paired
        // state.
        grantStartPermissions();
        AccountInfo2 account = new AccountInfo2();
        account.accountId = "account-1";
        AccountPrefsStore.save(account);
        CompanionSetting.setStartedFlag(host.app());

        // The launcher is started with the payment action set on its intent.
        host.start(new Intent("com.torsazo.companion.action.PAYMENT")
                .setClass(host.app(), StartEntry.class));
        host.idle(1000);

        assertTrue(host.top() instanceof PaymentCenterActivity);
        // The bank card tab is the one selected on arrival.
        assertTrue(host.find("tab_bank_card").isSelected());
    }
}
