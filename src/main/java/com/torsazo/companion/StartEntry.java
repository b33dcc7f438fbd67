/*
 * Start-up screen that requires a fixed set of permissions, runs app-wide initializers, and after
 * a one-second pause sends the user to login, QR pairing, the payment centre or the main screen.
 * onCreate goes straight to init when every entry of MUST_PERMISSIONS is already granted.
 * Otherwise checkMustPermissions launches PermissionActivity, and onActivityResult either calls
 * init on RESULT_OK or closes the screen on RESULT_CANCELED. init is reached only along one of
 * these two paths.
 */
package com.torsazo.companion;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Arrays;

import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.companion.base.perms.PermissionActivity;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.companion.ticpay.ui.PaymentCenterActivity;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;

import speech.sdk.Logger;
import speech.sdk.InputValidator;
import speech.sdk.PermissionUtils;
import speech.sdk.BaseActivity;
import speech.sdk.Logger2;
import speech.sdk.SystemSwitchManager;
import speech.sdk.LocationManager;
import speech.sdk.UpdateChecker;
import speech.sdk.StartupHelper;

public class StartEntry extends BaseActivity {

    private static final String TAG = "StartEntry";
    /**
     * Request code matched in onActivityResult to recognise the result coming back from
     * PermissionActivity.
     */
    private static final int REQUEST_CODE_MUST_PERM_REQUEST = 1;
    /**
     * Intent action that sends a logged-in, paired user to PaymentCenterActivity instead of the
     * main screen.
     */
    private static final String PAYMENT_ACTION = "com.torsazo.companion.action.PAYMENT";
    /**
     * 启动页停留时长（毫秒）
     */
    private static final int TIME_DELAY = 1000;

    /* 软件启动必要权限 */
    private static final String[] MUST_PERMISSIONS = mustPermissions(new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,   // 定位权限
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // 读写SD卡 *
            Manifest.permission.READ_PHONE_STATE,       // 获取IMEI *
            Manifest.permission.READ_CONTACTS,          // 联系人权限
            Manifest.permission.READ_CALL_LOG,          // 通话记录权限
            Manifest.permission.READ_CALENDAR,          // 日历权限
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.CAMERA,                 // 相机权限
            Manifest.permission.READ_SMS,               // 读写短信 *
            Manifest.permission.SEND_SMS
    }, Manifest.permission.ANSWER_PHONE_CALLS);         // 接听电话的权限

    /**
     * Builds MUST_PERMISSIONS once at class load. Below API 26 it returns base unchanged, 11
     * entries. From API 26 it returns a copy one slot longer with answerCalls in the last slot, 12
     * entries. The base array itself is never modified.
     */
    private static String[] mustPermissions(String[] base, String answerCalls) {
        // ANSWER_PHONE_CALLS exists only from API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return base;
        }
        String[] all = Arrays.copyOf(base, base.length + 1);
        all[base.length] = answerCalls;
        return all;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info(TAG, "onCreate");
        setContentView(R.layout.activity_start);
        hideToolBar();

        // When every permission is already granted, init runs directly and no permission screen is
        // shown.
        if (PermissionUtils.hasPermissions(this, MUST_PERMISSIONS)) {
            init();
        } else {
            checkMustPermissions();
        }
    }

    private void init() {
        // The initializers run here, before the delayed routing below, so they have all been
        // called before any destination activity opens.
        AppInitializer.getInstance(this).onCreate(AppInitializer.Platform.TICWEAR);
        requestSmsPermission();
        LocationManager.getInstance().init();
        SystemSwitchManager.getInstance().init();
        StartupHelper.init(getApplicationContext());
        // A no-argument Handler binds to the calling thread's looper, which is the main thread
        // here, so routing runs on the UI thread after TIME_DELAY (1000 ms).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
                // finish removes the start screen, so Back from the destination does not return to
                // it. The update check that follows still uses this activity as its context.
                finish();
                UpdateChecker.getInstance(StartEntry.this).checkForUpdate();
            }
        }, TIME_DELAY);
    }

    private void checkMustPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String rejectMessage = Logger.isDebug()
                    ? getString(R.string.permission_reject_tips)
                    : getString(R.string.permission_reject_tips);
            // The same text is passed as both reject messages that startPermissionForResult takes.
            PermissionActivity.startPermissionForResult(this,
                    REQUEST_CODE_MUST_PERM_REQUEST,
                    MUST_PERMISSIONS,
                    rejectMessage,
                    rejectMessage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void startMainActivity() {
        // The launching intent is read only so its action can select the payment route.
        final Intent intent = this.getIntent();
        boolean firstSetup = CompanionSetting.isFirstSetup(this);
        // A null or empty accountId means nobody is logged in. Because this check comes first,
        // login takes precedence over both pairing and the payment action.
        String accountId = AccountManager.getInstance().getAccountInfo().accountId;
        // ScanQrActivity is opened directly for a logged-in but unpaired user, and is also handed
        // to startLogin as its target intent.
        Intent targetIntent = new Intent(this, ScanQrActivity.class);
        if (TextUtils.isEmpty(accountId)) {
            InputValidator.startLogin(this, "key_login", targetIntent);
        } else if (firstSetup) {
            // Not pair with device yet.
            Logger2.info(TAG, "User has logged in, but not paired, jump to " +
                    "ScanQrActivity to pair.");
            startActivity(targetIntent);
        } else if (PAYMENT_ACTION.equals(intent.getAction())) {
            Intent paymentIntent = new Intent(this,
                    PaymentCenterActivity.class);
            // NEW_TASK together with CLEAR_TOP clears any activities stacked above an existing
            // PaymentCenterActivity in its task before it is shown.
            paymentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(paymentIntent);
        } else {
            goToMainActivity();
        }
    }

    private void goToMainActivity() {
        Logger2.info(TAG, "User has logged in and paired, jump to MainActivity.");
        Intent intent = new Intent();
        intent.setClass(this, TicwearWatchMainActivity.class);
        // Uses the same flag pair as the payment route, so an existing main screen is brought
        // forward with the activities above it cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void requestSmsPermission() {
        // 在子线程访问短信以触发Android系统短信权限申请框
        new Thread() {
            @Override
            public void run() {
                // The query result is never read, and the cursor is closed as soon as it returns,
                // because only the access itself matters.
                Uri uri = Uri.parse("content://sms/");
                Cursor cursor = getContentResolver().query(uri, null,
                        null, null, null);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.info(TAG, "onActivityResult requestCode = " + requestCode
                + " resultCode = " + resultCode);
        // Results for other request codes are only logged. A result code other than OK or CANCELED
        // leaves this screen open with nothing started.
        if (requestCode == REQUEST_CODE_MUST_PERM_REQUEST) {
            if (resultCode == RESULT_OK) {
                // start MainActivity
                init();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }
}
