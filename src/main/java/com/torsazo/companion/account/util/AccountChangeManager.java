package com.torsazo.companion.account.util;

import com.torsazo.assistant.account.data.AccountManager;

/**
 * The companion's side of an account change: startClean has everything that follows the account
 * (AccountManager's listeners) drop it, then calls back; the EventSender cancels a clean that has
 * not finished.
 */
public class AccountChangeManager {
    private static AccountChangeManager instance;

    public interface CleanFinishedCallback {
        void onCleanFinished();
    }

    public interface EventSender {
        void cancel();
    }

    public static synchronized AccountChangeManager getInstance() {
        if (instance == null) {
            instance = new AccountChangeManager();
        }
        return instance;
    }

    public EventSender startClean(final CleanFinishedCallback callback) {
        final AccountManager.CleanTask task = AccountManager.getInstance().cleanAccount(
                new AccountManager.CleanCallback() {
                    @Override
                    public void onCleanFinished() {
                        callback.onCleanFinished();
                    }
                });
        return new EventSender() {
            @Override
            public void cancel() {
                task.cancel();
            }
        };
    }
}
