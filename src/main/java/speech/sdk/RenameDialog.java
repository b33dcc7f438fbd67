/*
 * Shows a single-line edit box prefilled with the source's "title" value and hands a trimmed,
 * non-empty title with its source to OnRenameListener.
 */
package speech.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a recording's new title, starting from the current one. An empty title is refused:
 * the dialog stays open and nothing is renamed.
 */
public class RenameDialog extends AlertDialog {

    public interface OnRenameListener {
        void onRename(DataItemSource source, String newTitle);
    }

    private final DataItemSource source;
    private final OnRenameListener listener;
    private final EditText editText;

    public RenameDialog(Context context, DataItemSource source, OnRenameListener listener) {
        super(context);
        this.source = source;
        this.listener = listener;
        editText = new EditText(context);
        editText.setId(com.torsazo.companion.R.id.rename_edit);
        editText.setSingleLine(true);
        editText.setText(source.getDataMap().getString("title"));
        setView(editText);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
        // A null listener still creates the button; its real handler is set once the dialog is
        // shown.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // This View listener replaces AlertDialog's own click handling, which would
                // dismiss the dialog, and getButton only returns the button after show.
                getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit();
                    }
                });
            }
        });
    }

    private void submit() {
        // Trimming makes "  " count as empty, and " Memo " is passed as "Memo"; submit itself does
        // not dismiss the dialog.
        String title = editText.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            return;
        }
        listener.onRename(source, title);
    }
}
