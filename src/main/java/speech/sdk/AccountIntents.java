package speech.sdk;

import android.content.Intent;

/** Intents of the account pages, for AccountHost.openIntent. */
public class AccountIntents {
    public static final String EXTRA_KEY = "key";

    /** The login page, with the account filled in. */
    public static Intent forAccount(String account) {
        return new Intent().putExtra(EXTRA_KEY, "key_login").putExtra("extra_account", account);
    }
}
