package mms;

import android.os.Bundle;

/** The screen that moves between the account pages by key ("key_login", "key_sign_up"...). */
public interface FragmentNavigator {
    void navigateTo(String key, Bundle args);

    void onBackToRoot();
}
