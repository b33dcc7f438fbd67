/*
 * Starts the application by setting up shared context, the wearable module, broadcasts and logging
 * in every process, then returns unless this is the main process. The main process goes on to set
 * up trackers, networking, the speech client, account info, feedback, sport message dispatch and
 * the foreground notification service. It also registers for account events, and on either kind of
 * logout it clears the companion's saved setup and device details and resets the data API.
 */
package com.torsazo.companion;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.companion.notification.NotificationForgroundService;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.wear.msgproxy.MessageProxyClient;

import speech.sdk.AccountHelper;
import speech.sdk.AccountInfo;
import speech.sdk.AppChecker;
import speech.sdk.AppContext;
import speech.sdk.CompanionTracker;
import speech.sdk.DeviceIdUtil;
import speech.sdk.FeedbackHelper;
import speech.sdk.FeedbackManager;
import speech.sdk.LogUtil;
import speech.sdk.PageNameRegistry;
import speech.sdk.PhoneAnalytics;
import speech.sdk.ProxyListener;
import speech.sdk.SdkLogger;
import speech.sdk.SportMessageDispatcher;
import speech.sdk.WearableApi;

public class App extends MultiDexApplication implements AccountManager.AccountListener {
    private static final String TAG = "TicwearPhoneApp";

    @Override
    public void onCreate() {
        super.onCreate();
        // AppContext is set up before any later step that calls into it.
        AppContext.init(this);
        initWearableModule();
        BroadcastUtils.enableAllBroadcast(this);

        // The full process name is logged, while its short form labels the log output; the log
        // setup follows the saved developer mode.
        String mainProcess = AppContext.getProcessName(this);
        String processName = AppContext.getShortProcessName(mainProcess);
        LogUtil.init(processName, CompanionSetting.isDevelopMode(this));
        LogUtil.log(TAG, "onCreate %s", mainProcess);
        // Routes SDK log calls into LogUtil, so both write to one log.
        SdkLogger.setLogListener(new SdkLogger.LogListener() {
            @Override
            public void log(int level, String tag, String msg, Throwable tr) {
                LogUtil.log(level, tag, msg, tr);
            }
        });

        // Everything above runs in every process of the app; everything below runs only in the
        // main one.
        if (!AppContext.isMainProcess((Context) this)) {
            return;
        }
        AppInitializer.getInstance(this).setNotificationIntent(AppConfig.getNotificationIntent(this));
        AppInitializer.getInstance(this).initOldTracker();
        PageNameRegistry.registerPages();
        AppInitializer.getInstance(this).initVolley();
        AppInitializer.getInstance(this).initSpeechClient(true, true);

        initAccount(this);
        // Added after initAccount, so onEvent only starts receiving events once account info has
        // been set.
        AccountManager.getInstance().addListener((AccountManager.AccountListener) this);
        CompanionTracker.init(PhoneAnalytics.getInstance(this));

        initFeedback();
        SportMessageDispatcher.init(this);

        NotificationForgroundService.start(this);
    }

    private void initAccount(Context context) {
        AccountConstant.setAppKey(AppConfig.APP_KEY);
        AccountInfo info = new AccountInfo();
        info.setAppId(AppConfig.APP_KEY);
        // The account info carries the app key and this phone's device id and version, and
        // AccountConstant keeps it for later account calls.
        info.setDeviceId(DeviceIdUtil.getDeviceId(context));
        info.setVersionCode(String.valueOf(AppContext.getVersionCode()));
        info.setVersionName(AppContext.getVersionName());
        AccountConstant.setAccountInfo(info);
        AccountHelper.init(PhoneAnalytics.getInstance(this));
        ProductInitializer.init(context);
    }

    private void initFeedback() {
        FeedbackHelper.init(PhoneAnalytics.getInstance(this), "Ticwatch");
        FeedbackManager.getInstance().setParams(AppConfig.getFeedbackPram(this));
        FeedbackManager.getInstance().setAppInfo(AppChecker.isAwSupported(this));
    }

    private void initWearableModule() {
        WearableModule.getInstance().initApp(this, true);
        MessageProxyClient.getInstance().addListener(ProxyListener.create(this));
    }

    @Override
    public void onEvent(AccountManager.AccountChangeEvent event, AccountManager.AccountData account) {
        // Normal and forced logout clear the same state; login does nothing here.
        if (event == AccountManager.AccountChangeEvent.OnLogout ||
                event == AccountManager.AccountChangeEvent.OnForceLogout) {
            onAccountLogout();
        } else if (event == AccountManager.AccountChangeEvent.OnLogin) {

        }
    }

    /**
     * Marks setup as not started, resets and disables the data API on the shared client, and
     * blanks the saved device name and address, so no earlier watch details remain.
     */
    public void onAccountLogout() {
        CompanionSetting.setNotStarted(this);
        WearableApi.DATA_API.reset(TorsazoClient.getInstance());
        WearableApi.DATA_API.setEnabled(TorsazoClient.getInstance(), false);
        CompanionSetting.setDeviceName("");
        CompanionSetting.setDeviceAddress(App.this, "");
    }

    @Override
    public void onCancel() {
    }
}
