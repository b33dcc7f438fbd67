/*
 * Music home screen that replaces its whole content with either a music fragment or a disconnected
 * view, depending on whether a nearby node is connected. A connection stream, observed on the main
 * thread, drives a three-value state (unknown, connected, disconnected), so each layout is only
 * rebuilt on a real change. Losing the connection while connected first shows a confirm dialog;
 * the disconnected view then appears only when the user submits it. From any other state, a
 * disconnect shows the disconnected view directly. onCreate also registers Glide model loaders for
 * the wear and status image models.
 */
package com.torsazo.companion.music.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.log.page.PageTracker;

import java.io.InputStream;

import speech.sdk.CompanionTracker;
import speech.sdk.ConfirmDialog;
import speech.sdk.Logger4;
import speech.sdk.MusicMainFragment;
import speech.sdk.NearbyConnectionMonitor;
import speech.sdk.PageTrackedActivity;
import speech.sdk.StatusImageModel;
import speech.sdk.StatusModelLoader;
import speech.sdk.WearImageModel;
import speech.sdk.WearModelLoader;

import rx.Subscription;
import rx.functions.Action1;
import rx.android.schedulers.AndroidSchedulers;

import com.bumptech.glide.Glide;

public class MusicCenterActivity extends PageTrackedActivity {

    /**
     * The state starts at CONNECTION_UNKNOWN, which matches neither early return. So the first
     * event, true or false, always builds a layout.
     */
    private static final int CONNECTION_DISCONNECTED = 2;
    private static final int CONNECTION_UNKNOWN = 0;
    private static final int CONNECTION_CONNECTED = 1;

    private MusicMainFragment musicFragment;
    private ConfirmDialog disconnectDialog;

    private Subscription connectionSubscription;
    private int connectionState;

    @Override
    public PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("music");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionState = CONNECTION_UNKNOWN;

        // Registers loaders so Glide can turn WearImageModel and StatusImageModel into input
        // streams. Album paths are turned off for the first and caching for the second.
        Glide imageLoader = Glide.get((Context) this);
        imageLoader.register(WearImageModel.class, InputStream.class,
                new WearModelLoader.Factory().setUseAlbumPath(false));
        imageLoader.register(StatusImageModel.class, InputStream.class,
                new StatusModelLoader.Factory().setCacheEnabled(false));
        // Results are moved to the main thread because every branch below replaces views or shows
        // a dialog.
        connectionSubscription = NearbyConnectionMonitor.observeNodeConnected()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isConnected) {
                        if (isConnected) {
                            showConnected();
                        } else if (connectionState == CONNECTION_CONNECTED) {
                            showDisconnectDialog();
                        } else {
                            showDisconnected();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Unsubscribes first, so no late event rebuilds views during teardown. A showing dialog is
        // then dismissed rather than left on a destroyed activity.
        connectionSubscription.unsubscribe();
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }

        super.onDestroy();
    }

    private void showDisconnectDialog() {
        // The dialog is built once, on first need, and reused for later disconnects.
        if (disconnectDialog == null) {
            disconnectDialog = new ConfirmDialog(this);
            String message = getString(R.string.music_disconnect_notify);
            disconnectDialog.setMessage(message);
            disconnectDialog.setButton(getString(R.string.music_disconnect_notify_ok));
            disconnectDialog.setCanceledOnTouchOutside(true);
            disconnectDialog.setCancelable(false);
            disconnectDialog
                    .setListener(new ConfirmDialog.ConfirmDeleteListener() {
                        @Override
                        public void onSubmit() {
                            // Submitting switches to the disconnected view; cancelling only closes
                            // the dialog, so the state stays connected and the fragment stays.
                            showDisconnected();
                            disconnectDialog.dismiss();
                        }

                        @Override
                        public void onCancel() {
                            disconnectDialog.dismiss();
                        }
                    });
        }
        if (!disconnectDialog.isShowing()) {
            disconnectDialog.show();
        }
    }

    private void showConnected() {
        // A reconnect closes any pending disconnect dialog, even when the UI is already connected,
        // so the user is not asked about a link that came back.
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        }

        // Already connected: return so the fragment is not added a second time.
        if (connectionState == CONNECTION_CONNECTED) {
            return;
        }
        // setContentView replaces the whole view tree, so a fresh fragment is added into the new
        // container.
        setContentView(R.layout.activity_fragment);
        musicFragment = new MusicMainFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, musicFragment)
                .commitAllowingStateLoss();
        connectionState = CONNECTION_CONNECTED;
        Logger4.tag("music.ui.act.main").d("UI changed to connected");
    }

    private void showDisconnected() {
        if (connectionState == CONNECTION_DISCONNECTED) {
            return;
        }
        // The fragment is only removed when one was added, that is, when the previous state was
        // connected.
        if (connectionState == CONNECTION_CONNECTED) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(musicFragment)
                    .commitAllowingStateLoss();
            musicFragment = null;
        }

        setContentView(R.layout.activity_fragment_with_action_bar);
        setupToolbar(R.id.toolbar);
        ViewGroup root = (ViewGroup) findViewById(R.id.container);
        // Inflating with the container as root attaches the disconnected layout inside it, so the
        // text view below is found within that container.
        View view = getLayoutInflater()
                .inflate(R.layout.view_wear_disconnected, root);
        TextView second = (TextView) view.findViewById(R.id.text_disconnected_second);
        second.setText(R.string.music_disconnect_second_line);
        connectionState = CONNECTION_DISCONNECTED;
        Logger4.tag("music.ui.act.main").d("UI changed to disconnected");
    }
}
