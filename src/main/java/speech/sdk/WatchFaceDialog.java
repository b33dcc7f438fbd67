/*
 * Shows one face's preview and name with a hide-or-show toggle and a delete button. The caller
 * sets the face, preview and the watch's current sequence before show, which fills the views on
 * each showing. A click dismisses the dialog, then sends the chosen visibility to the listener.
 */
package speech.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.wear.watchface.WatchFaceInfo;

/**
 * Long press on a face in the gallery: its preview and name, with hide (or show) and delete. The
 * chosen visibility goes to the listener. The watch's current face can be neither hidden nor
 * deleted.
 */
public class WatchFaceDialog extends Dialog implements View.OnClickListener {

    public interface WatchFaceActionListener {
        void onWatchFaceAction(WatchFaceInfo watchFaceInfo, int action);
    }

    private WatchFaceActionListener actionListener;
    private WatchFaceInfo watchFace;
    /**
     * Unique sequence of the face the watch shows now; the face whose getUniqSequence equals it
     * has both buttons disabled, and when this is null no face matches.
     */
    private String lastSequence;
    private Bitmap previewBitmap;

    private ImageView previewView;
    private TextView nameView;
    private Button hideButton;
    private Button deleteButton;

    public WatchFaceDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_watchface);
        previewView = (ImageView) findViewById(R.id.watchface_dialog_preview);
        nameView = (TextView) findViewById(R.id.watchface_dialog_name);
        hideButton = (Button) findViewById(R.id.watchface_dialog_hide);
        deleteButton = (Button) findViewById(R.id.watchface_dialog_delete);
        hideButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    public void setActionListener(WatchFaceActionListener listener) {
        actionListener = listener;
    }

    public void setWatchFace(WatchFaceInfo watchFaceInfo) {
        watchFace = watchFaceInfo;
    }

    public void setLastSequence(String sequence) {
        lastSequence = sequence;
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
    }

    @Override
    public void show() {
        // super.show comes first because the first show runs onCreate, which finds the views used
        // below.
        super.show();
        previewView.setImageBitmap(previewBitmap);
        nameView.setText(watchFace.mDisplayName);
        // The toggle reads show for a hidden face and hide otherwise, matching the action onClick
        // sends.
        hideButton.setText(watchFace.isInvisible() ? R.string.watchface_show : R.string.watchface_hide);
        boolean current = watchFace.getUniqSequence().equals(lastSequence);
        hideButton.setEnabled(!current);
        deleteButton.setEnabled(!current);
    }

    @Override
    public void onClick(View v) {
        int action;
        if (v == deleteButton) {
            action = WatchFaceInfo.VISIBILITY_DELETED;
        } else {
            // Any click not on delete is the toggle: a hidden face becomes visible, a visible one
            // invisible.
            action = watchFace.isInvisible() ? WatchFaceInfo.VISIBILITY_VISIBLE : WatchFaceInfo.VISIBILITY_INVISIBLE;
        }
        // Dismissed before the listener runs, so the dialog is already gone when the listener acts
        // on the face.
        dismiss();
        if (actionListener != null) {
            actionListener.onWatchFaceAction(watchFace, action);
        }
    }
}
