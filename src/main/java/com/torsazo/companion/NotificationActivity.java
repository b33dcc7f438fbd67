/*
 * Runs the notification settings screen. At creation each toggle takes its state from
 * NotificationDataSetting, and after that every change writes its own key through one shared
 * SharedPreferences editor. The privacy toggle is kept in step with a connected peer over the
 * message API: onResume and onPeerConnected send an empty request on the sync path,
 * onMessageReceived applies the boolean that comes back, and flipping the switch sends the new
 * value. Turning on the SMS or switch_qq toggle first checks the notification listener, then posts
 * a probe notification and looks half a second later to see whether the listener service
 * connected. Listeners and pending probe checks are removed in onDestroy.
 */
package com.torsazo.companion;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.view.ToggleButton;
import com.torsazo.stream.NService;
import com.torsazo.stream.sms.QuickReplyActivity;
import com.torsazo.watch.TransmitionClient;

import speech.sdk.AccountPrefs;
import speech.sdk.AppChecker;
import speech.sdk.BaseActivity;
import speech.sdk.ConfirmDialog;
import speech.sdk.MessageApi;
import speech.sdk.MessageEvent;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.NotificationListenerHelper;
import speech.sdk.PermissionUtils;
import speech.sdk.WearableApi;

public class NotificationActivity extends BaseActivity implements View.OnClickListener, MessageApi.MessageListener, NodeApi.PeerListener {
    /**
     * Id of the probe notification from checkSendNotificationPermission. It is public and fixed so
     * the delayed check and onDestroy can cancel that same notification.
     */
    public static final int CHECK_PERMISSION_NOTIFICATION_ID = 2222;
    /**
     * Request code for the blacklist screen. No result handler is defined here.
     */
    private static final int REQUEST_CODE = 0;
    /**
     * Preferences file that mEditor writes to. getPref opens the same file by this name for other
     * callers.
     */
    private static final String SHARED_PREFERENCES_NAME = "notification_center_config";
    private static final String MESSAGE_CARD_PREVIEW = "message_preview";
    private static final String NOTIFICATION_CHANNEL_PERMISSION_ID = "notification_permission_id";
    private static final String NOTIFICATION_CHANNEL_PERMISSION_NAME = "notification_permission_name";
    /**
     * Read once in initView to choose the first enabled or greyed layout. Later preview toggles
     * call whenMessagePreviewTrue/False directly and do not update this field.
     */
    private Boolean isMessagePreviewChecked = true;
    private NotificationListenerHelper mNotificationUtil;
    private View mSettingNotificationView;
    private View mSmartNotificationView;
    private View mAddBlackListView;
    /**
     * One editor shared by all toggle handlers and onMessageReceived. Each writer calls apply
     * itself, so edits are committed one change at a time.
     */
    private SharedPreferences.Editor mEditor;
    private ToggleButton mSwitchPreview;
    private ToggleButton mSwitchSkipScreenOn;
    private ToggleButton mSwitchQQ;
    private ToggleButton mSwitchSms;
    private ToggleButton mSwitchPrivacy;
    /**
     * Built when the activity is constructed, so posted runnables run on that thread's looper,
     * normally the main thread. onDestroy clears it so a pending probe check cannot fire after the
     * screen is gone.
     */
    private Handler mHandler = new Handler();
    private TextView mNotificationStatusTv;
    private TextView mSkipTvTextView;
    private TextView mQQTvTextView;
    private TextView mSmartPushTv;
    private TextView mBlacklistTv;
    private TextView mSmsTv;
    private TextView mPrivacyTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_center);
        // initView runs before initData, so mEditor and mNotificationUtil are still null during
        // setup. They are only read from click and toggle callbacks, which fire after onCreate
        // returns.
        initView();
        initData();
        // Registers for messages and peer events. Both listeners must be removed in onDestroy, or
        // the client keeps a reference to this activity.
        WearableApi.MESSAGE_API.addListener(TorsazoClient.getInstance(), this);
        WearableApi.CHANNEL_API.addPeerListener(TorsazoClient.getInstance(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume so the status text updates after the user returns from the
        // system notification settings opened by this screen.
        if (mNotificationUtil.isNotificationListenerEnabled()) {
            mNotificationStatusTv.setText(R.string.notification_enabled);
            mNotificationStatusTv.setTextColor(getResources().getColor(R.color.secondary_text));
        } else {
            mNotificationStatusTv.setText(R.string.notification_disabled);
            mNotificationStatusTv.setTextColor(getResources().getColor(R.color.special_text));
        }
        // The empty payload asks the peer for its current privacy state. The reply arrives in
        // onMessageReceived on the same path.
        TransmitionClient.getInstance().sendMessage("/companion/sync_notification_privacy_state", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WearableApi.MESSAGE_API.removeListener(TorsazoClient.getInstance(), this);
        WearableApi.CHANNEL_API.removePeerListener(TorsazoClient.getInstance(), this);
        // A null token removes every pending runnable, including a probe check still inside its
        // 500 ms delay.
        mHandler.removeCallbacksAndMessages(null);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CHECK_PERMISSION_NOTIFICATION_ID);
    }

    /**
     * Only creates the editor. Reads go through NotificationDataSetting or getPref.
     */
    private void initSharedPreferences() {
        SharedPreferences pref = this.getSharedPreferences(SHARED_PREFERENCES_NAME,
                MODE_PRIVATE);
        mEditor = pref.edit();
    }

    private void initData() {
        initSharedPreferences();
        mNotificationUtil = new NotificationListenerHelper(this.getApplicationContext());
    }

    private void initView() {
        setTitle(R.string.notification_center);
        isMessagePreviewChecked = NotificationDataSetting.getIsMessagePreview(getApplicationContext());
        this.findViewById(R.id.default_sms_reply_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                launchQuickReplyActivity();
            }
        });
        mSmartPushTv = (TextView) findViewById(R.id.tv_smart_push_title);
        mBlacklistTv = (TextView) findViewById(R.id.tv_ic_blacklist_title);
        mQQTvTextView = (TextView) findViewById(R.id.tv_ic_qq_title);
        mSkipTvTextView = (TextView) findViewById(R.id.tv_ic_skip_title);
        mSmsTv = (TextView) findViewById(R.id.tv_ic_sms_title);
        mPrivacyTv = (TextView) findViewById(R.id.tv_ic_privacy_title);
        mSwitchQQ = (ToggleButton) this.findViewById(R.id.switch_qq);
        mSwitchSms = (ToggleButton) this.findViewById(R.id.switch_sms);
        mSwitchSkipScreenOn = (ToggleButton) this.findViewById(R.id.switch_skip_screen_on);
        mSwitchPreview = (ToggleButton) this.findViewById(R.id.switch_view);
        mSwitchPrivacy = (ToggleButton) this.findViewById(R.id.switch_privacy);
        mSettingNotificationView = this.findViewById(R.id.setting_notification);
        mAddBlackListView = this.findViewById(R.id.blacklist);
        mNotificationStatusTv = (TextView) this.findViewById(R.id.notification_status);
        mSmartNotificationView = this.findViewById(R.id.smart_notification);
        this.findViewById(R.id.iv_ic_sms_help).setOnClickListener(this);
        this.findViewById(R.id.iv_ic_qq_help).setOnClickListener(this);
        this.findViewById(R.id.iv_ic_skip_help).setOnClickListener(this);
        this.findViewById(R.id.iv_ic_privacy_help).setOnClickListener(this);

        // The switch_qq row and the smart-notification row are shown only when AppChecker reports
        // a non-overseas build.
        if (!AppChecker.isOverseasVersion(this)) {
            this.findViewById(R.id.qq_msg).setVisibility(View.VISIBLE);
            mSmartNotificationView.setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.qq_msg).setVisibility(View.GONE);
            mSmartNotificationView.setVisibility(View.GONE);
        }

        // Each switch is set to its stored value before any OnToggleChanged listener is attached
        // below, so restoring state does not run the handlers that write preferences or start the
        // probe.
        if (NotificationDataSetting.getIsQQMessage(getApplicationContext())) {
            mSwitchQQ.setToggleOn();
        } else {
            mSwitchQQ.setToggleOff();

        }
        if (NotificationDataSetting.getIsSms(getApplicationContext())) {
            // The quick-reply title and row follow the SMS switch, both here and in its toggle
            // handler.
            setMessageQuickReplyVisible(true);
            mSwitchSms.setToggleOn();
        } else {
            setMessageQuickReplyVisible(false);
            mSwitchSms.setToggleOff();
        }

        if (NotificationDataSetting.isSkipWhenScreenOn(getApplicationContext())) {
            mSwitchSkipScreenOn.setToggleOn();
        } else {
            mSwitchSkipScreenOn.setToggleOff();
        }

        if (NotificationDataSetting.getIsMessagePreview(getApplicationContext())) {
            mSwitchPreview.setToggleOn();
        } else {
            mSwitchPreview.setToggleOff();
        }

        if (NotificationDataSetting.getIsMessagePrivacy(getApplicationContext())) {
            mSwitchPrivacy.setToggleOn();
        } else {
            mSwitchPrivacy.setToggleOff();
        }
        if (isMessagePreviewChecked) {
            whenMessagePreviewTrue();
        } else {
            whenMessagePreviewFalse();
        }
        mAddBlackListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(NotificationActivity.this,
                        NotifyBlacklistActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
        mSmartNotificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(NotificationActivity.this, BrowserActivity.class);
                // Passes the account's id as a query parameter and lets the browser screen
                // navigate back.
                intent.putExtra("url", "https://push-config.example?user_id=" + AccountPrefs.getInstance(NotificationActivity.this).getWwid());
                intent.putExtra("can_goback", true);
                startActivity(intent);
            }
        });
        mSwitchPreview.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                // Besides saving the flag, this switch enables or greys the rows that depend on
                // message preview.
                if (on) {
                    mEditor.putBoolean(MESSAGE_CARD_PREVIEW, true);
                    whenMessagePreviewTrue();
                } else {
                    mEditor.putBoolean(MESSAGE_CARD_PREVIEW, false);
                    whenMessagePreviewFalse();
                }
                mEditor.apply();
            }
        });
        mSwitchPrivacy.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                // A privacy change needs a live connection because it must reach the peer. When
                // offline, the switch is flipped back to its previous position and a toast is
                // shown, with nothing saved or sent.
                if (!TransmitionClient.getInstance().isConnected()) {
                    if (on) {
                        mSwitchPrivacy.toggleOff();
                    } else {
                        mSwitchPrivacy.toggleOn();
                    }
                    Toast.makeText(NotificationActivity.this, R.string.notification_privacy_fail_toast, Toast.LENGTH_SHORT).show();
                    return;
                }
                mEditor.putBoolean("message_privacy", on);
                // Sends the value as the text "true" or "false", which is the form
                // onMessageReceived parses with Boolean.parseBoolean.
                TransmitionClient.getInstance().sendMessage("/companion/sync_notification_privacy_state", Boolean.toString(on));
                mEditor.apply();
            }
        });
        mSwitchQQ.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                if (on) {
                    // The probe starts before the key is written, so "message_qq" is saved as true
                    // at once. It is not reverted here if the probe later turns the switch off.
                    checkSendNotificationPermission(mSwitchQQ);
                    mEditor.putBoolean("message_qq", true);
                } else {
                    mEditor.putBoolean("message_qq", false);
                }
                mEditor.apply();
            }
        });
        mSwitchSms.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                setMessageQuickReplyVisible(on);
                // The SMS switch also notifies PermissionUtils of every change, whether on or off.
                PermissionUtils.onSmsSwitchChanged(getApplication(), on);
                if (on) {
                    checkSendNotificationPermission(mSwitchSms);
                    mEditor.putBoolean("message_sms", true);
                } else {
                    mEditor.putBoolean("message_sms", false);
                }
                mEditor.apply();
            }
        });
        mSwitchSkipScreenOn.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                if (on) {
                    mEditor.putBoolean("screen_on_skip", true);
                } else {
                    mEditor.putBoolean("screen_on_skip", false);
                }
                mEditor.apply();
            }
        });
        mSettingNotificationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mNotificationUtil.openNotificationSettings(NotificationActivity.this, null);
            }
        });
    }

    /**
     * Checks in two steps. If the listener is disabled, the switch goes off and the system
     * settings open. If it is enabled, a probe notification is posted, and after 500 ms
     * NService.isNotificationServiceConnected decides whether the switch stays on.
     */
    private void checkSendNotificationPermission(final ToggleButton button) {
        if (mNotificationUtil.isNotificationListenerEnabled()) {
            final NotificationManager manager = (NotificationManager) getBaseContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Post a probe notification, then check shortly after whether the listener service is connected.
            int icon = R.drawable.ic_launcher;
            // KITKAT_WATCH is API 20, so API 21 and later use R.drawable.tic and older versions
            // use the launcher icon.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                icon = R.drawable.tic;
            }
            Bundle extras = new Bundle();
            // Extra attached to the probe notification under the key "disallow.ticwear", with an
            // empty value.
            extras.putString("disallow.ticwear", "");

            Notification notification = NotificationListenerHelper.createNotificationBuilder(
                    NOTIFICATION_CHANNEL_PERMISSION_ID, NOTIFICATION_CHANNEL_PERMISSION_NAME)
                    .setSmallIcon(icon)
                    .setContentTitle(AppChecker.getAppName(this))
                    .setContentText(getString(R.string.notification_send_permission_check))
                    .addExtras(extras)
                    .build();

            // Assigning the flag replaces any flags the builder set, so FLAG_AUTO_CANCEL is the
            // only one left.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            manager.notify(CHECK_PERMISSION_NOTIFICATION_ID, notification);
            // Runs on mHandler, so onDestroy can cancel it. The 500 ms wait gives the listener
            // service time to bind before the check.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!NService.isNotificationServiceConnected()) {
                        button.setToggleOff();
                        final ConfirmDialog dialog = new ConfirmDialog(NotificationActivity.this, true);
                        Spanned title = Html.fromHtml(getString(R.string.dialog_optimise_msg_fail_title));
                        Spanned content = Html.fromHtml(getString(R.string.noti_service_error_msg));
                        // The dialog shows a generic service error by default. Only switch_sms and
                        // switch_qq get their own content.
                        switch (button.getId()) {
                            case R.id.switch_sms:
                                content = Html.fromHtml(getString(R.string.dialog_optimise_sms_msg_fail_content));
                                break;

                            case R.id.switch_qq:
                                content = Html.fromHtml(getString(R.string.dialog_optimise_qq_msg_fail_content));
                                break;
                        }
                        dialog.setTitleAndContent(title, content);
                        dialog.setButtons(getResources().getString(R.string.dialog_optimise_cancel), getResources().getString(R.string.dialog_optimise_submit));
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmDeleteListener() {
                            @Override
                            public void onSubmit() {
                                Intent intent = new Intent(NotificationActivity.this, NotificationHelpActivity.class);
                                // The help page index matches onClick's mapping: 0 for SMS and 1
                                // for switch_qq. Any other button opens the page with no "pos"
                                // extra.
                                switch (button.getId()) {
                                    case R.id.switch_sms:
                                        intent.putExtra("pos", 0);
                                        break;

                                    case R.id.switch_qq:
                                        intent.putExtra("pos", 1);
                                        break;
                                }
                                startActivity(intent);
                                dialog.dismiss();
                            }

                            @Override
                            public void onCancel() {
                                dialog.dismiss();
                            }
                        });
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    }
                    // Runs whether or not the check failed, so the probe notification is removed
                    // after the 500 ms delay in both cases.
                    manager.cancel(CHECK_PERMISSION_NOTIFICATION_ID);
                }
            }, 500);
        } else {
            // The switch is turned off because forwarding cannot work without listener access. The
            // user is then sent to grant it.
            button.setToggleOff();
            mNotificationUtil.openNotificationSettings(this, null);
        }
    }

    protected void launchQuickReplyActivity() {
        Intent intent = new Intent(this, QuickReplyActivity.class);
        startActivity(intent);
    }

    /**
     * Undoes whenMessagePreviewFalse: shows the dependent switches, restores full opacity on their
     * titles and marks the two navigation rows clickable.
     */
    private void whenMessagePreviewTrue() {
        mSwitchSkipScreenOn.setVisibility(View.VISIBLE);
        mSwitchQQ.setVisibility(View.VISIBLE);
        mSwitchSms.setVisibility(View.VISIBLE);
        mSwitchPrivacy.setVisibility(View.VISIBLE);
        mSkipTvTextView.setAlpha(1.0f);
        mQQTvTextView.setAlpha(1.0f);
        mBlacklistTv.setAlpha(1.0f);
        mSmsTv.setAlpha(1.0f);
        mPrivacyTv.setAlpha(1.0f);
        mSmartPushTv.setAlpha(1.0f);
        mAddBlackListView.setClickable(true);
        mSmartNotificationView.setClickable(true);
    }

    /**
     * Hides the dependent switches and sets their titles to half opacity. The quick-reply row is
     * not touched here.
     */
    private void whenMessagePreviewFalse() {
        mSwitchSkipScreenOn.setVisibility(View.GONE);
        mSwitchQQ.setVisibility(View.GONE);
        mSwitchSms.setVisibility(View.GONE);
        mSwitchPrivacy.setVisibility(View.GONE);
        mSkipTvTextView.setAlpha(0.5f);
        mQQTvTextView.setAlpha(0.5f);
        mBlacklistTv.setAlpha(0.5f);
        mSmartPushTv.setAlpha(0.5f);
        mSmsTv.setAlpha(0.5f);
        mPrivacyTv.setAlpha(0.5f);
        mAddBlackListView.setClickable(false);
        mSmartNotificationView.setClickable(false);
    }

    private void setMessageQuickReplyVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so hidden rows take up no layout space.
        final int visibility = visible ? View.VISIBLE : View.GONE;
        this.findViewById(R.id.message_reply_setting_title).setVisibility(visibility);
        this.findViewById(R.id.default_sms_reply_layout).setVisibility(visibility);
    }

    /**
     * Lets other classes read the same preferences file without creating an activity.
     */
    public static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onClick(View v) {
        // -1 means no help icon matched, and then nothing is launched. Index 3 is not used by any
        // icon here.
        int visual = -1;
        switch (v.getId()) {
            case R.id.iv_ic_sms_help:
                visual = 0;
                break;

            case R.id.iv_ic_qq_help:
                visual = 1;
                break;

            case R.id.iv_ic_skip_help:
                visual = 2;
                break;

            case R.id.iv_ic_privacy_help:
                visual = 4;
                break;
        }
        if (visual != -1) {
            Intent intent = new Intent(this, NotificationHelpActivity.class);
            intent.putExtra("pos", visual);
            // Only the privacy help page gets an explicit title extra.
            if (4 == visual) {
                intent.putExtra("title", getString(R.string.notification_privacy_help_title));
            }
            startActivity(intent);
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if ("/companion/sync_notification_privacy_state".equals(messageEvent.getPath())) {
            // The payload bytes are decoded with the platform default charset. parseBoolean
            // returns true only for "true", ignoring case, so "" or any other text gives false.
            String data = new String(messageEvent.getData());
            boolean privacy = Boolean.parseBoolean(data);
            if (privacy) {
                // The peer's state is applied to both the switch and the saved preference, and
                // nothing is sent back.
                mSwitchPrivacy.toggleOn();
            } else {
                mSwitchPrivacy.toggleOff();
            }
            mEditor.putBoolean("message_privacy", privacy);
            mEditor.apply();
        }
    }

    @Override
    public void onPeerConnected(Node2 node) {
        // Asks again on each new peer connection so the privacy switch reflects the newly
        // connected device.
        TransmitionClient.getInstance().sendMessage("/companion/sync_notification_privacy_state", "");
    }

    @Override
    public void onPeerDisconnected(Node2 node) {
    }
}
