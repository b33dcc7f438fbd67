/*
 * Manages a list of canned reply texts kept in the quick messages content provider: showing them,
 * and adding, editing, deleting or moving one to the front. onResume loads a fresh cursor into the
 * list. A content observer registered in onCreate reaches a handler, so the empty-state layout and
 * options menu are refreshed after any change. Two dialog views are inflated once and reused by
 * managed dialogs. Before each showing, onPrepareDialog clears the add field or fills the edit
 * field from the row named by editingId. Every write goes through the content resolver and reports
 * its outcome in a toast.
 */
package com.torsazo.stream.sms;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.R;

import speech.sdk.BaseActivity;
import speech.sdk.ConfirmDialog;
import speech.sdk.PermissionUtils;
import speech.sdk.SmsLengthWatcher;
import speech.sdk.SmsProvider;

public class QuickReplyActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
    /**
     * Fetched lazily by showKeyboard on first use.
     */
    private InputMethodManager inputMethodManager;

    private Button addButton;

    /**
     * Static, so every instance shares it. It must be set before showDialog(DIALOG_EDIT), because
     * onPrepareDialog and the save handler both read it.
     */
    private static String editingId;

    /**
     * Inflated in onCreate and reused each time its dialog opens, so each field keeps its state
     * between showings.
     */
    private View editDialogView;
    private View addDialogView;
    private TextView editCounterView;
    private TextView addCounterView;

    private EditText editEditText;
    private EditText addEditText;
    private ListView listView;

    private RelativeLayout emptyLayout;
    private ContentResolver contentResolver;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // Every message, whatever its what value, refreshes the empty state.
            updateEmptyState();
        }

    };

    /**
     * Registered in onCreate and unregistered in onDestroy. It only forwards a change to the
     * handler.
     */
    ContentObserver contentObserver = new ContentObserver(handler) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The handler ignores the what value, so 0 is only a placeholder.
            Message m = Message.obtain(handler, 0);
            m.sendToTarget();
        }
    };

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_reply);
        setTitle(R.string.quick_reply_title);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);

        emptyLayout = (RelativeLayout) findViewById(R.id.add_qm_center_layout);
        addButton = (Button) findViewById(R.id.add_qm_btn);
        addButton.setOnClickListener(this);

        LayoutInflater factory = LayoutInflater.from(this);
        // The two dialogs get separate views, each with its own text field and counter, since a
        // view can sit in only one dialog at a time.
        addDialogView = factory.inflate(R.layout.message_presets_configure, null);
        editDialogView = factory.inflate(R.layout.message_presets_configure, null);

        addEditText = (EditText) addDialogView.findViewById(R.id.QuickReplyEditText);
        editEditText = (EditText) editDialogView.findViewById(R.id.QuickReplyEditText);
        addCounterView = (TextView) addDialogView.findViewById(R.id.QuickReplyCounterTextView);
        editCounterView = (TextView) editDialogView.findViewById(R.id.QuickReplyCounterTextView);

        // Each field gets its own watcher, tied to its own counter view.
        addEditText.addTextChangedListener(new SmsLengthWatcher(this, addCounterView));
        editEditText.addTextChangedListener(new SmsLengthWatcher(this, editCounterView));

        // Both fields share onEditorAction below.
        addEditText.setOnEditorActionListener(this);
        editEditText.setOnEditorActionListener(this);

        contentResolver = getContentResolver();
        // Passing true also delivers changes made on item URIs below the list URI.
        contentResolver.registerContentObserver(SmsProvider.QuickMessages.CONTENT_URI, true,
                this.contentObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateEmptyState reads the adapter that loadPresets sets, so loading must come first.
        loadPresets();
        updateEmptyState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is inflated only while the list has at least one row. updateEmptyState
        // invalidates the menu, so this runs again as rows come and go.
        if (listView.getAdapter().getCount() > 0) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.config_quickmessages, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.add_menu_item) {
            // Caps the list at 10 presets. With 10 rows a toast is shown and the event is consumed
            // instead of opening the dialog.
            if (listView.getAdapter().getCount() < 10) {
                showDialog(DIALOG_ADD);
            } else {
                Toast.makeText(this, R.string.max_quick_reply_tips, Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Rows with id -1 get no menu, and onContextItemSelected rejects them as well.
        if (info.id != -1) {
            menu.add(0, MENU_EDIT, 0, R.string.message_presets_edit_text);
            menu.add(0, MENU_DELETE, 0, R.string.message_presets_delete_text);
            menu.add(0, MENU_REORDER, 0, R.string.message_presets_reorder_text);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        if (info.id == -1) {
            return false;
        }
        // The adapter id is the row's _id, turned into a string to build provider URIs.
        String id = String.valueOf(info.id);

        switch (item.getItemId()) {
            case MENU_DELETE:
                deletePreset(id);
                return true;

            case MENU_EDIT:
                // Set before showDialog so that onPrepareDialog loads this row.
                editingId = id;
                showDialog(DIALOG_EDIT);
                return true;

            case MENU_REORDER:
                reorderPreset(id);
                return true;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Shared by both dialogs: whenever either one closes, the window's soft input mode is set
        // to always hidden.
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.v("QuickReply", "dismissed!");
                resetSoftInputMode();
            }
        };
        final ConfirmDialog dialog;
        switch (id) {
            case DIALOG_ADD:
                dialog = new ConfirmDialog(this);
                dialog.setTitleText((CharSequence) getString(R.string.message_presets_add));
                dialog.setView(addDialogView);
                dialog.setButtons(
                        getResources().getString(android.R.string.cancel),
                        getResources().getString(R.string.message_presets_add_text));
                dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {

                    @Override
                    public void onSubmit() {
                        // The field is cleared only in onPrepareDialog, so its text is still there
                        // after dismissing.
                        dialog.dismiss();
                        insertPreset(addEditText.getText().toString());
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });
                dialog.setOnDismissListener(dismissListener);
                return dialog;

            case DIALOG_EDIT:
                dialog = new ConfirmDialog(this);
                dialog.setTitleText((CharSequence) getString(R.string.message_presets_edit));
                dialog.setView(editDialogView);
                dialog.setButtons(
                        getResources().getString(android.R.string.cancel),
                        getResources().getString(R.string.message_presets_save_text));
                dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
                    @Override
                    public void onSubmit() {
                        dialog.dismiss();
                        // editingId is read at save time, so it names the row last opened for
                        // editing.
                        updatePreset(editingId, editEditText.getText().toString());
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });
                dialog.setOnDismissListener(dismissListener);
                return dialog;

            default:
                break;
        }

        // Unknown ids yield null, so no dialog is created.
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ADD:
                // Ensure that EditText field is reset to empty
                addEditText.setText("");
                addEditText.requestFocus();
                showKeyboard();
                break;

            case DIALOG_EDIT:
                // The dialog object is reused, so the field is refilled from the provider every
                // time it opens.
                loadPresetIntoEdit(editingId);
                editEditText.requestFocus();
                showKeyboard();
                break;
        }
    }

    private void loadPresets() {

        // Only the first column is shown, because to has a single entry. The adapter still needs
        // _id in the cursor, which the null projection below supplies.
        final String[] cols = new String[] {
                "quickmessage_message", "_id"
        };
        // A null sort order leaves the ordering to the provider.
        Cursor cursor = getContentResolver().query(SmsProvider.QuickMessages.CONTENT_URI, null,
                null, null,
                null);
        startManagingCursor(cursor);
        // With no cursor, the current adapter, if any, stays bound.
        if (cursor == null) {
            return;
        }

        final int[] to = new int[] {
                android.R.id.text1
        };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                R.layout.simple_list_item_1_medium, cursor,
                cols, to);
        // The last resume's cursor is let go once the new one is shown, so managed cursors do not
        // pile up.
        Cursor previous = listView.getAdapter() == null ? null
                : ((SimpleCursorAdapter) listView.getAdapter()).getCursor();
        // The new adapter is bound before the old cursor is closed, so the list never points at a
        // closed cursor.
        bindAdapter(adapter);
        if (previous != null) {
            stopManagingCursor(previous);
            previous.close();
        }
    }

    private void bindAdapter(SimpleCursorAdapter adapter) {
        listView.setAdapter(adapter);
    }

    private void loadPresetIntoEdit(String id) {
        Uri uri = SmsProvider.QuickMessages.buildItemUri(id);
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        // If the row is gone, the field is emptied instead.
        if (cursor != null && cursor.moveToFirst()) {
            int messagePos = cursor
                    .getColumnIndexOrThrow("quickmessage_message");
            String message = cursor.getString(messagePos);
            editEditText.setText(message);
            // Puts the caret after the last character.
            editEditText.setSelection(message.length());
        } else {
            editEditText.setText("");
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private boolean updatePreset(String id, String message) {
        // Blank or whitespace-only text such as "  " is dropped with no toast and nothing written.
        if (message.trim().length() == 0) {
            return false;
        }
        final ContentValues v = new ContentValues();
        v.put("quickmessage_message", message);

        final Uri uri = SmsProvider.QuickMessages.buildItemUri(id);
        final int count = getContentResolver().update(uri, v, null, null);

        // Success means exactly one row changed. Zero rows, for example with an id already
        // deleted, gives the error toast.
        final boolean rc = count == 1;
        if (rc) {
            showToast(R.string.message_presets_save_toast);
        } else {
            showToast(R.string.message_presets_error_toast);
        }

        return rc;
    }

    private boolean deletePreset(String id) {
        final Uri uri = SmsProvider.QuickMessages.buildItemUri(id);
        final int count = getContentResolver().delete(uri, null, null);

        // Uses the same one-row rule as updatePreset.
        final boolean rc = count == 1;
        if (rc) {
            showToast(R.string.message_presets_delete_toast);
        } else {
            showToast(R.string.message_presets_error_toast);
        }

        return rc;
    }

    /**
     * Returns the new row's id, taken from the returned URI. Returns null for blank text or a
     * failed insert.
     */
    private String insertPreset(String message) {
        if (message.trim().length() == 0) {
            return null;
        }
        final ContentValues v = new ContentValues();
        v.put("quickmessage_message", message);

        final Uri newMessageUri = getContentResolver().insert(
                SmsProvider.QuickMessages.CONTENT_URI, v);

        if (newMessageUri == null) {
            showToast(R.string.message_presets_error_toast);
            return null;
        } else {
            showToast(R.string.message_presets_add_toast);
            return SmsProvider.QuickMessages.getIdFromUri(newMessageUri);
        }
    }

    private boolean reorderPreset(String id) {
        // No values are sent, because the URI alone tells the provider which row to move.
        final Uri uri = SmsProvider.QuickMessages.buildUpdateOrderUri(id);
        final int count = getContentResolver().update(uri, null, null, null);

        if (1 == count) {
            showToast(R.string.message_presets_reorder_toast);
            return true;
        } else {
            showToast(R.string.message_presets_error_toast);
            return false;
        }
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only key events without Shift move focus. A null event, as an IME action can send,
        // returns false so default handling runs.
        if (event == null || event.isShiftPressed() || v == null) {
            return false;
        }
        // Moves focus to the next focusable view below. If there is none, the key is left to
        // default handling.
        View next = v.focusSearch(View.FOCUS_DOWN);
        if (next != null) {
            next.requestFocus();
            return true;
        }
        return false;
    }

    private void showKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // This toggles rather than shows, so if the keyboard is already up the call hides it.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void resetSoftInputMode() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void updateEmptyState() {
        if (listView.getAdapter().getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Makes onCreateOptionsMenu run again with the new row count.
        invalidateOptionsMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on the first row opens the add dialog while PermissionUtils.hasPermission() is
        // false. Any other tap edits the tapped row.
        if (0 == position && !PermissionUtils.hasPermission()) {
            showDialog(DIALOG_ADD);
        } else {
            editingId = String.valueOf(id);
            showDialog(DIALOG_EDIT);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == addButton) {
            showDialog(DIALOG_ADD);
        }
    }

    /**
     * Context menu item ids start at Menu.FIRST. The dialog ids are keys shared by showDialog,
     * onCreateDialog and onPrepareDialog.
     */
    private static final int MENU_DELETE = Menu.FIRST;
    private static final int MENU_EDIT = Menu.FIRST + 1;
    private static final int MENU_REORDER = Menu.FIRST + 2;
    private static final int DIALOG_ADD = 1;
    private static final int DIALOG_EDIT = 2;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops observer callbacks once the activity is gone.
        contentResolver.unregisterContentObserver(contentObserver);
    }
}
