/*
 * Shows a "pinging watch" dialog while the watch is asked to make itself found, and closes it in
 * one of three ways. These are the dialog's confirm button, which also tells the watch to stop, a
 * 30-second timer, and the local end broadcast. The constructor registers for that broadcast, so
 * release must be called to unregister it and cancel the timer. Repeated show calls while the
 * dialog is open do nothing, so the watch gets one find request per visible dialog.
 */
package speech.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.torsazo.companion.R;
import com.torsazo.watch.TransmitionClient;

public class FindWatchController {
    private Context context;
    private Handler handler;
    private ConfirmDialog dialog;

    public FindWatchController(Context context) {
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
        createDialog(context);
        // The registration lasts until release, and every live controller dismisses its dialog on
        // the end action.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(dismissReceiver,
                new IntentFilter("com.torsazo.companion.FIND_WATCH_END"));
    }

    private void createDialog(Context context) {
        dialog = new ConfirmDialog(context);
        dialog.setMessage(R.string.pinging_watch);
        dialog.setCancelText(context.getString(R.string.cancel));
        // The confirm button stops the ping on the watch and closes the dialog, while cancel has
        // no extra effect.
        dialog.setConfirmListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onSubmit() {
                TransmitionClient.getInstance().sendAction("/companion/find_watch_end");
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void showFindWatchWithHandler(final Handler handler, int dismissMessageType) {
        // The caller's message of the given type is removed from the caller's handler before
        // showing, even when the dialog is already up.
        handler.removeMessages(dismissMessageType);
        if (dialog == null) {
            createDialog(context);
        }
        // An open dialog means a request is already running, so nothing is resent and the timer is
        // not restarted.
        if (dialog.isShowing()) {
            return;
        }
        dialog.show();
        TransmitionClient.getInstance().sendAction("/companion/find_watch");
        // Earlier timers are cleared first, so only the newest show controls the 30-second
        // auto-dismiss.
        this.handler.removeCallbacksAndMessages(null);
        // The dialog closes after 30 seconds without sending the stop action to the watch.
        this.handler.postDelayed(() -> dismissOnTimeoutWithHandler(), 30 * 1000);
    }

    private void dismissOnTimeoutWithHandler() {
        dismiss();
    }

    public void showFindWatch() {
        if (dialog == null) {
            createDialog(context);
        }

        if (dialog.isShowing()) {
            return;
        }
        dialog.show();
        TransmitionClient.getInstance().sendAction("/companion/find_watch");
        // auto dismiss the dialog after 30s
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(() -> dismissOnTimeout(), 30 * 1000);
    }

    private void dismissOnTimeout() {
        dismiss();
    }

    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public void release() {
        // Cancels a pending auto-dismiss and stops listening for the end broadcast; an open dialog
        // stays open.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(dismissReceiver);
    }

    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    /**
     * Uses the application context, so it can be called without a controller and reaches every
     * registered controller in the process.
     */
    public static void broadcastFindWatchEnd() {
        LocalBroadcastManager.getInstance(AppContext.get())
                .sendBroadcast(new Intent("com.torsazo.companion.FIND_WATCH_END"));
    }
}
