/*
 * Waits for the user to draw a password on the watch. A TorsazoApiClient is connected from onStart
 * to onStop, and the message listener is added once it connects. When the watch sends
 * "/setup/msg_done_set_password", the page switches to its success state on the UI thread, enables
 * confirm and marks the preceding SecretCreateFragment as done. Cancel and confirm both move the
 * pager forward and then remove this page from the adapter list; cancel also tells the watch the
 * password setup was cancelled.
 */
package com.torsazo.wear.companion.setup.settings.secret;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.R;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;

import java.util.List;

import speech.sdk.Logger2;
import speech.sdk.MessageApi;
import speech.sdk.MessageEvent;
import speech.sdk.WearableApi;

public class SecretDrawFragment extends Fragment implements View.OnClickListener, TorsazoApiClient.ConnectionCallbacks,
        TorsazoApiClient.OnConnectionFailedListener, MessageApi.MessageListener {

    private static final String TAG = "SecretDrawFragment";

    private TextView mCancelTv;
    private Button mConfirmBtn;
    private ImageView mWatchImg;
    private TextView mContentTv;
    /**
     * Built in onViewCreated and connected in onStart. The message listener is attached only from
     * onConnected.
     */
    private TorsazoApiClient mClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_secret_draw, null);
        view.setAlpha(0.3f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCancelTv = (TextView) view.findViewById(R.id.cancel);
        mCancelTv.getPaint().setFlags(mCancelTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mCancelTv.setOnClickListener(this);
        mConfirmBtn = (Button) view.findViewById(R.id.confirm_btn);
        mConfirmBtn.setOnClickListener(this);
        // Confirm starts disabled, so before the watch reports success the only way forward is
        // cancel.
        mConfirmBtn.setEnabled(false);
        mContentTv = (TextView) view.findViewById(R.id.content);
        mWatchImg = (ImageView) view.findViewById(R.id.screen_img);
        mClient = new TorsazoApiClient.Builder(getActivity()).addApi(
                WearableApi.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        mClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is removed before disconnecting, so a stopped fragment gets no messages.
        // onConnected adds it again after the next onStart.
        WearableApi.MESSAGE_API.removeListener(mClient, this);
        mClient.disconnect();
    }
    /**
     * Assumes the page just before this one is SecretCreateFragment. With this page current at
     * index 3, index 2 is checked. The range check and the instanceof test leave any other page
     * untouched.
     */
    public void setSecretOk() {
        mCancelTv.setVisibility(View.GONE);
        mContentTv.setText(R.string.secret_draw_success);
        mWatchImg.setImageResource(R.drawable.password_screen_succeed);
        mConfirmBtn.setBackgroundResource(R.drawable.wearable_common_btn_bg);
        mConfirmBtn.setEnabled(true);
        SettingsFragment parent = (SettingsFragment) getParentFragment();
        SettingsFragment.FragmentAdapter adapter = parent.getFragmentAdapter();
        int index = parent.getViewPager().getCurrentItem() - 1;
        if (index >= 0 && index < adapter.getCount()) {
            Fragment fragment = adapter.getItem(index);
            if (fragment instanceof SecretCreateFragment) {
                ((SecretCreateFragment) fragment).setSecretOk();
            }
        }
    }

    private void skip() {
        SettingsFragment fragment = (SettingsFragment) getParentFragment();
        CustomViewPager pager = fragment.getViewPager();
        int currentItem = pager.getCurrentItem();
        // The pager animates forward first, then this page is removed and currentItem is selected
        // again. With draw at 3 and sync-ready at 4: move to 4, remove 3, sync-ready shifts to 3,
        // and selecting 3 keeps the user on sync-ready.
        pager.setCurrentItem(currentItem + 1, true);
        SettingsFragment.FragmentAdapter adapter = fragment.getFragmentAdapter();
        List<Fragment> data = adapter.getData();
        // remove(int) removes by position, not by object.
        data.remove(currentItem);
        adapter.setData(data);
        pager.setCurrentItem(currentItem);
        TransmitionClient.getInstance().sendMessage("/setup/msg_cancel_set_password", "default");
        Logger2.log(TAG, "send to wear :/setup/msg_cancel_set_password");
    }

    private void confirm() {
        SettingsFragment fragment = (SettingsFragment) getParentFragment();
        CustomViewPager pager = fragment.getViewPager();
        int currentItem = pager.getCurrentItem();
        pager.setCurrentItem(currentItem + 1, true);
        SettingsFragment.FragmentAdapter adapter = fragment.getFragmentAdapter();
        List<Fragment> data = adapter.getData();
        data.remove(currentItem);
        adapter.setData(data);
        // Same forward-then-remove sequence as skip, without notifying the watch.
        pager.setCurrentItem(currentItem);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.cancel) {
            skip();
            return;
        }
        if (i == R.id.confirm_btn) {
            confirm();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Registered only after the client connects, because the listener is bound to mClient.
        WearableApi.MESSAGE_API.addListener(mClient, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Nothing is retried here. If the connection fails, no listener is added and this page never
     * receives the done message.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Other message paths are ignored.
        if ("/setup/msg_done_set_password".equals(messageEvent.getPath())) {
            Logger2.log(TAG, "received message :/setup/msg_done_set_password");
            // setSecretOk changes views, so it is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSecretOk();
                }
            });
        }
    }
}
