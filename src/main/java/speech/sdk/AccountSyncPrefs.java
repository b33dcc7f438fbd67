package speech.sdk;

import android.content.Context;

import com.torsazo.wear.msgproxy.MessageProxyClient;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

/**
 * The sync state of the watch's payment card account, kept in prefs "account_sync": whether a
 * download or an upload is due and whether the last sync was up to date. A new setup starts with
 * a download due, as the watch may carry another account.
 */
public class AccountSyncPrefs {
    private static final String PREF = "account_sync";
    private static final String KEY_DOWNLOAD = "download_pending";
    private static final String KEY_UPLOAD = "upload_pending";
    private static final String KEY_SYNCED = "synced";
    private static final String PATH_ACCOUNT = "/ticpay/account";

    public static void init(Context context) {
        setDownloadPending(context, true);
    }

    public static void setDownloadPending(Context context, boolean pending) {
        SharedPrefs.putBooleanPreference(context, PREF, KEY_DOWNLOAD, pending);
    }

    public static void setUploadPending(Context context, boolean pending) {
        SharedPrefs.putBooleanPreference(context, PREF, KEY_UPLOAD, pending);
    }

    public static void setSynced(Context context, boolean synced) {
        SharedPrefs.putBooleanPreference(context, PREF, KEY_SYNCED, synced);
    }

    public static boolean needsDownload(Context context) {
        return SharedPrefs.getBooleanPreference(context, PREF, KEY_DOWNLOAD, false);
    }

    public static boolean needsUpload(Context context) {
        return SharedPrefs.getBooleanPreference(context, PREF, KEY_UPLOAD, false);
    }

    public static void clearSyncState(Context context) {
        SharedPrefs.removePreference(context, PREF, KEY_DOWNLOAD);
        SharedPrefs.removePreference(context, PREF, KEY_UPLOAD);
        SharedPrefs.removePreference(context, PREF, KEY_SYNCED);
    }

    /**
     * Asks the watch on /ticpay/account which account its payment cards are recorded under (an
     * empty payload asks; the watch answers with the account id): up to date when it is this
     * phone's account.
     */
    public static Subscription downloadAccount(Context context, Action1 onResult, Action1 onError) {
        return Observable.create(new Observable.OnSubscribe<AccountSyncResult>() {
            @Override
            public void call(final Subscriber<? super AccountSyncResult> subscriber) {
                final MessageProxyClient.MessageListener listener = new MessageProxyClient.MessageListener() {
                    @Override
                    public void onMessageReceived(String nodeId, String path, byte[] data) {
                        if (PATH_ACCOUNT.equals(path)) {
                            String account = new String(data, StandardCharsets.UTF_8);
                            subscriber.onNext(new AccountSyncResult(true,
                                    account.equals(String.valueOf(AccountPrefsStore.getAccountId()))));
                            subscriber.onCompleted();
                        }
                    }
                };
                MessageProxyClient.getInstance().addListener(listener);
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        MessageProxyClient.getInstance().removeListener(listener);
                    }
                }));
                MessageProxyClient.getInstance().sendMessage(PATH_ACCOUNT, new byte[0]);
            }
        }).timeout(10, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(onResult, onError);
    }

    /** Records this phone's account on the watch for its payment cards. */
    public static Subscription uploadAccount(Context context, Action1 onResult, Action1 onError) {
        return Observable.fromCallable(new java.util.concurrent.Callable<AccountSyncResult>() {
            @Override
            public AccountSyncResult call() {
                String account = String.valueOf(AccountPrefsStore.getAccountId());
                MessageProxyClient.getInstance().sendMessage(PATH_ACCOUNT,
                        account.getBytes(StandardCharsets.UTF_8));
                return new AccountSyncResult(true, true);
            }
        }).subscribe(onResult, onError);
    }
}
