/*
 * Account helpers built on AccountPrefs. One picks a display name from the profile fields; the
 * others run login and logout, which update the stored prefs and then call LogoutHelper.logout().
 * Logout also sends a broadcast intent when AppChecker reports the target app as installed.
 */
package speech.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torsazo.companion.account.home.AccountHomeActivity;
import com.torsazo.companion.account.network.api.AccountInfo;

public class AccountUtil extends InputValidator{

    /**
     * Falls back in this order: nickname, then phone number, then the part of the email before
     * "@", then "ID: " plus the account id. For example, a bean with only an email whose text
     * before "@" is "ann" yields "ann".
     */
    public static String getDisplayName(AccountInfo account) {
        String displayName = account.getNickName();
        if (TextUtils.isEmpty(displayName)) {
            displayName = account.getPhoneNumber();
            if (!TextUtils.isEmpty(displayName)) {
                return displayName;
            }
            String email = account.getEmail();
            if (!TextUtils.isEmpty(email)) {
                displayName = email.substring(0, email.indexOf("@"));
            }
        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = String.format("ID: %s", account.getAccountId());
        }

        return displayName;
    }

    public static void resetAppState(Context context) {
        LogoutHelper.logout();
    }

    /**
     * LogManager.getInstance() returns null until LogManager.init has run, so login needs init
     * done first; the null check here only guards the bean.
     */
    public static void login(Context context, AccountInfo accountInfo) {
        AccountPrefs.getInstance(context).setAccountInfo(accountInfo);
        if (accountInfo != null) {
            LogManager.getInstance().updateAccount(accountInfo);
        }
        resetAppState(context);
    }

    /**
     * Logs out and opens the account home activity, clearing the activities above it.
     */
    public static void openAccountHome(@NonNull Activity activity) {
        logout(activity);
        Intent intent = new Intent(activity, AccountHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // Finishing the current activity keeps it off the back stack beneath the account home
        // screen.
        activity.finish();
    }

    public static void logout(@NonNull Context context) {
        AccountPrefs.getInstance(context).clearAccountInfo();
        resetAppState(AppContext.getContext());
        if (AppChecker.isInstalled(AppContext.getContext())) {
            Logger.info("AccountUtil", "send logout intent");
            AppContext.getContext().sendBroadcast(new Intent("android.intent.third.logout"));
        }
    }

}
