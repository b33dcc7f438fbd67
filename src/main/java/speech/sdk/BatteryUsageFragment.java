/*
 * Lists battery usage entries, each with its name and percentage, in a ListFragment. The adapter
 * made in onViewCreated is backed by the items field itself, so setData only replaces the contents
 * of items and notifies the adapter when one exists. Data set before the view exists is already in
 * items when the adapter is made, and so appears with the first layout.
 */
package speech.sdk;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One page of the battery usage: the software or the hardware entries with their shares. Data
 * that comes before the page's view is kept and shown once the view exists.
 */
public class BatteryUsageFragment extends ListFragment {

    private static final String ARG_TYPE = "type";

    private final List<BatteryUsageInfo> items = new ArrayList<>();
    private ArrayAdapter<BatteryUsageInfo> adapter;

    public static BatteryUsageFragment newInstance(int type) {
        BatteryUsageFragment fragment = new BatteryUsageFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the type survives the fragment being recreated.
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ListFragment shows this text while items is empty.
        setEmptyText(getString(R.string.battery_usage_empty));
        adapter = new ArrayAdapter<BatteryUsageInfo>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The first line shows the name, the second the share with one decimal in the
                // default locale, so 12.34 shows as "12.3%".
                View row = super.getView(position, convertView, parent);
                BatteryUsageInfo info = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(info.name);
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        String.format(Locale.getDefault(), "%.1f%%", info.percent));
                return row;
            }
        };
        setListAdapter(adapter);
    }

    /** Null clears the page. */
    public void setData(List<BatteryUsageInfo> data) {
        // The entries are copied into items, so later changes to the caller's list don't reach the
        // page; null leaves the page empty.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
