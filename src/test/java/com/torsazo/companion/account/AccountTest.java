/*
 * Drives the account screens against the AccountServer from stubs: sign-up, log-in, password
 * change and logout, checking both what the screens show and what AccountPrefsStore keeps. Each
 * test starts the server and initializes the tracker and logging. It also registers a listener
 * that appends every account change event to events, so a test can compare the exact sequence it
 * caused. Server answers arrive in real time, so each step that waits on the network goes through
 * await. signUp is the shared first step; tests then call AccountManager.reset() before opening
 * the account home again for a second flow.
 */
package com.torsazo.companion.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.companion.StartEntry;
import com.torsazo.companion.account.home.AccountHomeActivity;
import com.torsazo.companion.account.network.api.LogoutRequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.harness.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import speech.sdk.AccountPrefsStore;
import speech.sdk.AccountRequests;
import speech.sdk.ApiCallbacks;
import speech.sdk.CompanionTracker;
import speech.sdk.LogManager;
import speech.sdk.PhoneAnalytics;
import stubs.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Host host = new Host();
    /**
     * Filled in arrival order by the listener below; tests assert on the whole list or on an
     * index, so any extra event fails them.
     */
    private final List<AccountManager.AccountChangeEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        AccountServer.start();
        // As App.onCreate does before any page is shown.
        CompanionTracker.init(PhoneAnalytics.getInstance(host.app()));
        // As the launcher's start-up (StartupHelper) does.
        LogManager.init(host.app());
        // Only events are recorded; onCancel is left empty, so a cancel adds nothing to events.
        AccountManager.getInstance().addListener(new AccountManager.AccountListener() {
            @Override
            public void onEvent(AccountManager.AccountChangeEvent event,
                    AccountManager.AccountData account) {
                events.add(event);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /** Lets the account server answer: real time passes and the main looper runs. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // The condition is tried before any sleep, so one that already holds returns at once;
        // otherwise it allows 400 rounds of 25 ms, about 10 seconds, settling the main looper
        // after each sleep so callbacks posted by the network answer run.
        boolean ok = false;
        for (int i = 0; i < 400 && !(ok = holds(done)); i++) {
            Thread.sleep(25);
            host.settle();
        }
        // On timeout the host's description of the current screen becomes the failure message.
        assertTrue(host.describe(), ok);
    }

    /** False while the view is not on screen yet (a loading dialog is on top). */
    private boolean holds(BooleanSupplier done) {
        // host.find throws IllegalArgumentException for a view that isn't on screen (a loading
        // dialog may cover it), so that counts as not yet rather than failing the wait.
        try {
            return done.getAsBoolean();
        } catch (IllegalArgumentException notShown) {
            return false;
        }
    }

    /**
     * Throws ClassCastException if the id names a view that isn't a TextView.
     */
    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private void openAccountHome() {
        host.start(new Intent(host.app(), AccountHomeActivity.class));
    }

    /**
     * Leaves the user logged in; the last wait holds once no activity is on top, meaning the
     * account pages have closed themselves.
     */
    private void signUp(String email, String password) throws InterruptedException {
        openAccountHome();
        host.click("go_sign_up_btn");
        host.type("sign_up_email", email);
        host.click("get_captcha_btn");
        // The captcha is only mailed once the server has answered this request, so mailedCaptcha
        // is read after the wait.
        await(() -> text("sign_up_tips").startsWith("A code has been sent"));
        host.type("sign_up_captcha", AccountServer.mailedCaptcha(email));
        host.click("next_btn");
        await(() -> host.screenTexts().contains("Finish and log in"));
        host.type("pwd_edit", password);
        host.click("confirm_btn");
        await(() -> host.top() == null);
    }

    /**
     * Does not wait; each caller awaits the outcome it expects, or, for checks made on the phone,
     * asserts at once.
     */
    private void logIn(String email, String password) {
        host.type("account_edit", email);
        host.type("pwd_edit", password);
        host.click("login_btn");
    }

    @Test
    public void signUpLogsIn() throws InterruptedException {
        signUp("ann@mail.example", "secret1");
        assertEquals(List.of(AccountManager.AccountChangeEvent.OnLogin), events);
        // A non-empty session id and a non-empty account id show that sign-up also logged in.
        assertFalse(AccountPrefsStore.getSessionId().isEmpty());
        assertEquals("ann@mail.example", AccountPrefsStore.getEmail());
        assertFalse(AccountManager.getInstance().getAccountInfo().accountId.isEmpty());
    }

    @Test
    public void signUpRefusesRegisteredEmailAndWrongCaptcha() throws InterruptedException {
        signUp("bob@mail.example", "secret1");
        // Reset before reopening the account home, so the sign-up page can be reached a second
        // time.
        AccountManager.getInstance().reset();
        openAccountHome();
        host.click("go_sign_up_btn");
        host.type("sign_up_email", "bob@mail.example");
        host.click("get_captcha_btn");
        await(() -> "This email is already registered".equals(host.newToast()));
        host.type("sign_up_email", "cid@mail.example");
        host.click("get_captcha_btn");
        await(() -> text("sign_up_tips").startsWith("A code has been sent"));
        // Types a code sure to differ from the mailed one: if the server mailed "000000", "111111"
        // is typed; otherwise "000000".
        host.type("sign_up_captcha", "000000".equals(AccountServer.mailedCaptcha(
                "cid@mail.example")) ? "111111" : "000000");
        host.click("next_btn");
        await(() -> text("sign_up_tips").equals("Wrong verification code"));
    }

    @Test
    public void logInShowsServerErrorThenStoresSession() throws InterruptedException {
        signUp("dan@mail.example", "secret1");
        // Kept to show that the later login returns the same account that sign-up created.
        String accountId = AccountPrefsStore.getAccountId();
        AccountManager.getInstance().reset();
        // Cleared so that only the event of the second login is compared.
        events.clear();
        openAccountHome();
        host.click("go_login_btn");
        logIn("dan@mail.example", "wrong12");
        await(() -> text("tips_tv").equals("Wrong email or password"));
        // The refused login must leave no session behind.
        assertTrue(AccountPrefsStore.getSessionId().isEmpty());
        logIn("dan@mail.example", "secret1");
        await(() -> host.top() == null);
        assertEquals(accountId, AccountPrefsStore.getAccountId());
        assertFalse(AccountPrefsStore.getSessionId().isEmpty());
        assertEquals(List.of(AccountManager.AccountChangeEvent.OnLogin), events);
    }

    @Test
    public void logInRefusesEmptyEmailOrPassword() {
        openAccountHome();
        host.click("go_login_btn");
        // The empty fields are refused on the phone with no server round trip, so the tips are
        // read without await and no event is fired.
        logIn("", "secret1");
        assertEquals("Please enter your email", text("tips_tv"));
        logIn("eve@mail.example", "");
        assertEquals("Please enter the password", text("tips_tv"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void changePasswordChecksOldOne() throws InterruptedException {
        signUp("fay@mail.example", "secret1");
        host.start(new Intent(host.app(), ResetPwdCaptchaActivity.class));
        host.type("old_password", "wrong12");
        host.type("password", "newpass1");
        host.type("confirm_password", "newpass1");
        host.click("reset_btn");
        // The dialog must be gone too, or the tip could still belong to the screen beneath it.
        await(() -> host.dialog() == null
                && text("old_password_tips").equals("The current password is wrong"));
        host.type("old_password", "secret1");
        host.click("reset_btn");
        await(() -> host.screenTexts().contains("Your password has been changed."));

        AccountManager.getInstance().reset();
        openAccountHome();
        host.click("go_login_btn");
        // Logs in with the new password; the screen leaving AccountHomeActivity shows it was
        // accepted.
        logIn("fay@mail.example", "newpass1");
        await(() -> !(host.top() instanceof AccountHomeActivity));
        assertFalse(AccountPrefsStore.getSessionId().isEmpty());
    }

    @Test
    public void logoutFromProfileMenuEndsSessionHereAndOnServer() throws Exception {
        signUp("gus@mail.example", "secret1");
        String sessionId = AccountPrefsStore.getSessionId();
        CompanionSetting.setDeviceName("Watch");
        host.start(new Intent(host.app(), ProfileEntryActivity.class));
        host.menu("logout_menu");
        host.click("confirm_submit");
        await(() -> AccountPrefsStore.getSessionId().isEmpty());
        // Index 0 holds the OnLogin from signUp; index 1 must be the logout.
        assertEquals(AccountManager.AccountChangeEvent.OnLogout, events.get(1));
        // The device name set before logout must be cleared by it.
        assertEquals("", CompanionSetting.getDeviceName());

        List<ResponseBean> answers = new ArrayList<>();
        LogoutRequestBean again = new LogoutRequestBean();
        again.setSessionId(sessionId);
        // Sends the old session's logout again, directly to the server; onError is left empty, so
        // a network failure leaves answers empty and the await fails.
        AccountRequests.logoutRequest(host.app(), again, new ApiCallbacks.Callback2<ResponseBean>() {
            @Override
            public void onResponse(ResponseBean response, boolean fromNetwork) {
                answers.add(response);
            }

            @Override
            public void onError(com.android.volley.VolleyError error, boolean fromNetwork) {
            }
        });
        await(() -> answers.size() == 1);
        // The server reports the replayed session as expired, so logout also ended it on the
        // server.
        assertTrue(answers.get(0).isExpired());

        // The start's permissions were granted at the first start.
        shadowOf(host.app()).grantPermissions(host.app().getPackageManager().getPackageInfo(
                host.app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // With no session, the app's entry activity must lead to the account home once the queued
        // start-up work has run.
        host.start(new Intent(host.app(), StartEntry.class));
        host.idle(1000);
        assertEquals(AccountHomeActivity.class, host.top().getClass());
    }
}
