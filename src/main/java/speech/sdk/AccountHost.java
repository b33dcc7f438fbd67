package speech.sdk;

import android.content.Intent;
import android.support.v4.app.Fragment;

/** The screen that hosts the account pages (AccountHomeActivity). */
public interface AccountHost {
    void showFragment(Fragment fragment);

    /** Opens the account page that the intent names (AccountIntents). */
    void openIntent(Intent intent);

    /** The user has logged in. */
    void onAccountReady();
}
