/*
 * Robolectric tests for the Google Fit account screen: each test clicks the screen's start button,
 * answers the sign-in request that the click starts for a result, and then checks both the shared
 * GoogleFitManager's bound state and the button's label. The activity and button are built anew
 * for each test, and tearDown unbinds the manager so that bound state does not carry into the next
 * test.
 */
package com.torsazo.companion.account.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.torsazo.companion.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import mms.GoogleFitManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitAccountActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly set-up
     * activity and its start button.
     */
    private final GoogleFitAccountActivity activity =
            Robolectric.buildActivity(GoogleFitAccountActivity.class).setup().get();
    private final Button button = activity.findViewById(R.id.start_btn);

    @After
    public void tearDown() {
        // The manager is a singleton whose bound state outlives the activity, so it is unbound
        // against this activity after each test.
        GoogleFitManager.getInstance().unbind(activity);
    }

    /** Plays Google's sign-in screen: the user picks an account, or backs out. */
    private void answerSignIn(String email) {
        // Takes the sign-in request that the button click started for a result, so that the answer
        // below goes back to that same request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A null email stands for backing out, which sends RESULT_CANCELED with no data; otherwise
        // RESULT_OK comes back with the account under the "googleSignInAccount" extra.
        Intent data = email == null ? null : new Intent().putExtra("googleSignInAccount", email);
        shadowOf(activity).receiveResult(request.intent, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Test
    public void signInBindsAndUnbindClears() {
        assertEquals("Connect", button.getText().toString());
        button.performClick();
        answerSignIn("user@example.com");

        assertTrue(GoogleFitManager.getInstance().isBound());
        assertEquals("Disconnect", button.getText().toString());

        // A click on the bound button disconnects, which unbinds the manager and resets the label
        // to "Connect".
        button.performClick();
        assertFalse(GoogleFitManager.getInstance().isBound());
        assertEquals("Connect", button.getText().toString());
    }

    @Test
    public void cancelledSignInStaysUnbound() {
        button.performClick();
        answerSignIn(null);

        assertFalse(GoogleFitManager.getInstance().isBound());
        assertEquals("Connect", button.getText().toString());
    }
}
