package mms;

import android.content.Context;

import speech.sdk.ConfirmDialog;

/**
 * The account pages' dialog: speech.sdk.ConfirmDialog (title, message, cancel and submit), with
 * its listener named Callback; given only a message, a loading dialog without buttons.
 */
public class LoadingDialog extends ConfirmDialog {

    public interface Callback extends ConfirmDialog.ConfirmDeleteListener {
    }

    public LoadingDialog(Context context) {
        super(context);
    }

    public void setCallback(Callback callback) {
        setListener(callback);
    }
}
