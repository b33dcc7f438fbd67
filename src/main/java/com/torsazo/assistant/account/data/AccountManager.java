package com.torsazo.assistant.account.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsazo.companion.account.network.api.GetAccountInfoRequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;
import speech.sdk.AccountInfo2;
import speech.sdk.AccountPrefsStore;
import speech.sdk.DeviceIdUtil;
import speech.sdk.LoginResponse;
import speech.sdk.ServiceFactory;

/**
 * The signed-in account of the phone (kept by AccountPrefsStore) and the listeners that follow
 * it: they hear OnLogin after a login, OnLogout when the account is cleaned before a logout, and
 * OnForceLogout when the server no longer knows the session.
 */
public class AccountManager {
    private static AccountManager instance;

    private final List<AccountListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CleanTask cleaning;

    public enum AccountChangeEvent {
        OnLogin, OnLogout, OnForceLogout
    }

    public interface AccountListener {
        void onEvent(AccountChangeEvent event, AccountData account);

        /** A clean that was told as OnLogout was cancelled before it finished. */
        void onCancel();
    }

    public interface CleanCallback {
        void onCleanFinished();
    }

    public interface CleanTask {
        void cancel();
    }

    /** The ids of the account an event is about. */
    public static class AccountData {
        public final String accountId;
        public final String sessionId;
        public final String wwid;

        AccountData(AccountInfo2 info) {
            accountId = info.accountId;
            sessionId = info.sessionId;
            wwid = info.wwid;
        }
    }

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public void addListener(AccountListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    /** The signed-in account; its fields are empty when no one is signed in. */
    public AccountInfo2 getAccountInfo() {
        AccountInfo2 info = AccountPrefsStore.load();
        return info != null ? info : new AccountInfo2();
    }

    /** Logout waits while a clean is running. */
    public boolean isLogoutDisabled() {
        return cleaning != null;
    }

    /** The stored account has just logged in. */
    public void onLogin() {
        notify(AccountChangeEvent.OnLogin);
    }

    /**
     * Tells the listeners OnLogout, so that they drop what belongs to the account, then calls
     * callback on the main thread. The stored account stays until reset.
     */
    public CleanTask cleanAccount(final CleanCallback callback) {
        notify(AccountChangeEvent.OnLogout);
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                cleaning = null;
                callback.onCleanFinished();
            }
        };
        final CleanTask task = new CleanTask() {
            @Override
            public void cancel() {
                if (cleaning == this) {
                    handler.removeCallbacks(finish);
                    cleaning = null;
                    for (AccountListener listener : listeners) {
                        listener.onCancel();
                    }
                }
            }
        };
        cleaning = task;
        handler.post(finish);
        return task;
    }

    /** Forgets the signed-in account on this phone. */
    public void reset() {
        AccountPrefsStore.clear();
    }

    /**
     * Reloads the signed-in account from the server and stores it; a session the server no longer
     * knows is dropped (OnForceLogout). Null when no one is signed in.
     */
    public static Subscription refreshAccountInfo(Context context) {
        final String sessionId = AccountPrefsStore.getSessionId();
        if (sessionId.isEmpty()) {
            return null;
        }
        GetAccountInfoRequestBean request = new GetAccountInfoRequestBean();
        request.setSessionId(sessionId);
        request.setPhoneId(DeviceIdUtil.getPhoneId(context));
        return ServiceFactory.getAccountService().getAccountInfo(request)
                .subscribeOn(ServiceFactory.getSchedulerProvider().io())
                .observeOn(ServiceFactory.getSchedulerProvider().main())
                .subscribe(response -> getInstance().onAccountInfo(sessionId, response),
                        error -> { });
    }

    public static Subscription loadAccountInfo(Context context) {
        return refreshAccountInfo(context);
    }

    private void onAccountInfo(String sessionId, LoginResponse response) {
        if (!sessionId.equals(AccountPrefsStore.getSessionId())) {
            return;
        }
        if (response.isSuccess()) {
            AccountInfo2 info = AccountInfo2.from(response.result);
            if (info != null) {
                info.sessionId = sessionId;
                AccountPrefsStore.save(info);
            }
        } else if (response.errorCode == ResponseBean.ERROR_SESSION_EXPIRED) {
            notify(AccountChangeEvent.OnForceLogout);
            reset();
        }
    }

    private void notify(AccountChangeEvent event) {
        AccountData data = new AccountData(getAccountInfo());
        for (AccountListener listener : listeners) {
            listener.onEvent(event, data);
        }
    }
}
