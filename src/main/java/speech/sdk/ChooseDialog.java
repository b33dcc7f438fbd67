/*
 * The dialog's only content is a single-choice list whose adapter shows each item's toString; a
 * tap records the item, closes the dialog and then tells the listener.
 */
package speech.sdk;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that offers a list of items (shown by their text) to pick one from. The listener hears
 * the picked item and the one picked before (the first item when none was).
 */
public class ChooseDialog<T> extends Dialog {
    public interface ChooseListener<T> {
        void onChosen(T selected, T previous);
    }

    /**
     * The adapter holds this same list, so setItems refills it in place rather than replacing it.
     */
    private final List<T> items = new ArrayList<>();
    private final ArrayAdapter<T> adapter;
    private ChooseListener<T> listener;
    private T chosen;

    public ChooseDialog(Context context, int themeResId) {
        super(context, themeResId);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items);
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Before any pick, previous falls back to items.get(0): first tapping position 2
                // reports (item 2, item 0), and first tapping position 0 reports (item 0, item 0).
                T previous = chosen != null ? chosen : items.get(0);
                chosen = items.get(position);
                dismiss();
                // With no listener set, the pick is still recorded and the dialog still closes.
                if (listener != null) {
                    listener.onChosen(chosen, previous);
                }
            }
        });
        setContentView(list);
    }

    public void setItems(List<T> list) {
        items.clear();
        items.addAll(list);
        adapter.notifyDataSetChanged();
    }

    public void setListener(ChooseListener<T> listener) {
        this.listener = listener;
    }
}
