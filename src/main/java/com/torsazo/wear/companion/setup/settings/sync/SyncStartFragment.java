/*
 * Shows sync progress and its completion. startSync, triggered from SyncReadyFragment, starts the
 * health data push, requests a calendar sync and sends the settings as JSON to the watch, starting
 * over on failure while the page is visible. A listener on the shared TorsazoClient, present from
 * onCreate to onDestroy, waits for "/setup/msg_done_sync". That message records the started flag,
 * tells the parent that sync is done and shows the success state. Confirm leaves setup by
 * finishing the activity, first opening the main activity when CompanionSetting.isOversea() is
 * true.
 */
package com.torsazo.wear.companion.setup.settings.sync;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.TicwearWatchMainActivity;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.health.companion.DataSyncService;
import com.torsazo.ticwear.apps.calendar.CalendarSyncIntentService;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;
import com.torsazo.wear.settings.SettingsInfo;

import speech.sdk.AppChecker;
import speech.sdk.CoWatchChecker;
import speech.sdk.DeviceBinder;
import speech.sdk.Logger2;
import speech.sdk.MessageApi;
import speech.sdk.MessageEvent;
import speech.sdk.WearableApi;

public class SyncStartFragment extends Fragment implements View.OnClickListener, MessageApi.MessageListener {

    private static final String TAG = "SyncStartFragment";

    private Button mBackBtn;
    private TextView mSyncTitle;
    private RelativeLayout mSyncDuringLayout;
    private TextView mSyncSuccessTv;
    private Button mConfirmBtn;

    /**
     * Created in onViewCreated. It is cleared in onDestroy and when the done message arrives.
     */
    private Handler mHandler;
    private ImageView mSyncImg;
    /**
     * Read once from the wear model. It selects the CoWatch variants of the in-progress and
     * success texts.
     */
    private boolean mIsCoWatch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_start, null);
        view.setAlpha(0.3f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBackBtn = (Button) view.findViewById(R.id.back);
        mSyncTitle = (TextView) view.findViewById(R.id.title);
        mSyncDuringLayout = (RelativeLayout) view.findViewById(R.id.sync_during_desc);
        mConfirmBtn = (Button) view.findViewById(R.id.confirm_btn);
        mSyncSuccessTv = (TextView) view.findViewById(R.id.sync_success_desc);
        mSyncImg = (ImageView) view.findViewById(R.id.watchface_img);
        mBackBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        mIsCoWatch = CoWatchChecker.isCoWatch(CompanionSetting.getWearModel());
        if (mIsCoWatch) {
            ((TextView) view.findViewById(R.id.sync_desc_title)).setText(R.string.cowatch_sync_during_third_title);
            mSyncSuccessTv.setText(R.string.cowatch_sync_success_content);
        }
        // Bound to the looper of the thread running onViewCreated, the UI thread.
        mHandler = new Handler();
    }

    /**
     * The listener lives for the whole fragment, not just while visible, so the done message is
     * caught even when another page is showing. onDestroy removes it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WearableApi.MESSAGE_API.addListener(TorsazoClient.getInstance(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WearableApi.MESSAGE_API.removeListener(TorsazoClient.getInstance(), this);
        mHandler.removeCallbacksAndMessages(null);
        Logger2.log(TAG, "clear handler");
    }

    /**
     * Requires the host activity to be a ScanQrActivity, because of the cast. With null settings
     * info, only the health and calendar requests go out.
     */
    public void startSync() {
        DataSyncService.startPushDataToWear(getActivity());
        CalendarSyncIntentService.requestSync(getActivity(), (ResultReceiver) null);
        final SettingsInfo settingsInfo = ((ScanQrActivity) getActivity()).getSettingsInfo();
        if (settingsInfo != null) {
            WearableApi.MESSAGE_API.sendMessage(TorsazoClient.getInstance(), "default",
                    "/setup/msg_sync_settings", JSON.toJSONString(settingsInfo).getBytes()).setResultCallback(
                    new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                            // A failed send is retried only while this page is visible. The retry
                            // runs all of startSync again, so the health push and calendar request
                            // repeat too.
                            if (isVisible()) {
                                if (sendMessageResult != null && sendMessageResult.getStatus().isSuccess()) {
                                    Logger2.log(TAG, "sync settings backup success." + sendMessageResult);
                                } else {
                                    Logger2.log(TAG, "sync settings backup fail, retry sync.");
                                    startSync();
                                }
                            }
                        }
                    });
        }
        Logger2.log(TAG, "Sync count down start!");
    }

    /**
     * Swaps the in-progress views for the success views and hides back, leaving confirm as the
     * only action.
     */
    public void setSyncSuccess() {
        if (mIsCoWatch) {
            mSyncTitle.setText(R.string.cowatch_sync_success_subtitle);
        } else {
            mSyncTitle.setText(R.string.sync_success_subtitle);
        }
        mSyncImg.setImageResource(R.drawable.sync_done_screen);
        mBackBtn.setVisibility(View.GONE);
        mSyncDuringLayout.setVisibility(View.GONE);
        mSyncSuccessTv.setVisibility(View.VISIBLE);
        mConfirmBtn.setVisibility(View.VISIBLE);
    }

    private void back() {
        CustomViewPager pager = ((SettingsFragment) getParentFragment()).getViewPager();
        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
    }

    private void confirm() {
        // Only the "unicom" channel turns off the unicom profile status.
        if ("unicom".equals(CompanionSetting.getTicwatchChannel())) {
            CompanionSetting.setUnicomProfileEnableStatus(false);
        }
        if (CompanionSetting.isOversea()) {
            Intent intentTic = new Intent();
            intentTic.setClass(getActivity(), TicwearWatchMainActivity.class);
            intentTic.putExtra("watch_paired", true);
            // Starts the main screen in a new task and clears any activities above an existing
            // instance of it.
            intentTic.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentTic);
        }
        // The setup activity finishes in every case, with or without the main activity started.
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.back) {
            back();
            return;
        }
        if (i == R.id.confirm_btn) {
            confirm();
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if ("/setup/msg_done_sync".equals(messageEvent.getPath())) {
            Logger2.log(TAG, "received message :/setup/msg_done_sync");
            // Drops anything still queued on the handler once the watch reports that sync is done.
            mHandler.removeCallbacksAndMessages(null);
            Logger2.log(TAG, "clear handler");
            // The started flag is recorded and the parent is told before the success views are
            // updated. The view update is posted to the UI thread.
            CompanionSetting.setStartedFlag(getActivity());
            ((SettingsFragment) getParentFragment()).setSyncDone();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSyncSuccess();
                }
            });
            // Device binding runs only when the wear app is not installed.
            if (!AppChecker.isWearAppInstalled(getActivity())) {
                DeviceBinder.bindDevice(getActivity());
            }
        }
    }
}
