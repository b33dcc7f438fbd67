/*
 * Shows the strings given to setItems in a plain ListView. The index of the tapped row goes to the
 * listener, which may be set at any time, or not at all.
 */
package mms;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A dialog listing choices; a tap reports the row's index to the listener and closes the dialog.
 */
public class ListSelectDialog extends Dialog {

    public interface OnItemClickListener {
        void onItemClickListener(int index);
    }

    private final ListView listView;
    private OnItemClickListener listener;

    public ListSelectDialog(Context context) {
        super(context);
        listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes on every tap, even when no listener is set.
                dismiss();
                if (listener != null) {
                    // position is the index into the list last passed to setItems.
                    listener.onItemClickListener(position);
                }
            }
        });
        setContentView(listView);
    }

    public void setItems(List<String> items) {
        // Each call replaces the adapter, so a new list shows at once, even while the dialog is
        // open.
        listView.setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, items));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        // The listener is read at tap time. Passing null leaves taps closing the dialog and
        // reporting nothing.
        this.listener = listener;
    }
}
