/*
 * Binds a list of share-grid items to two-line cells, building each cell in code and reusing
 * recycled ones. The unit system is decided once, when the adapter is built, from the context's
 * unit setting, and each item supplies its own formatted value, unit and label.
 */
package speech.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsazo.wear.util.UnitsUtility;

import java.util.List;

/**
 * The share grid's cells: each figure's value with its unit over its label.
 */
public class SportDataAdapter extends BaseAdapter {
    private final Context context;
    private final List<SportDataItem> items;
    private final boolean imperial;

    public SportDataAdapter(Context context, List<SportDataItem> items) {
        this.context = context;
        this.items = items;
        // Read once, so a change of unit setting shows only in a new adapter.
        this.imperial = UnitsUtility.isImperial(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is taken to be a cell this method built: child 0 holds value and unit,
        // child 1 the label.
        LinearLayout cell = (LinearLayout) convertView;
        if (cell == null) {
            cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            TextView value = new TextView(context);
            value.setTextColor(0xFFFFFFFF);
            value.setTextSize(20);
            TextView label = new TextView(context);
            label.setTextColor(0xFFDDDDDD);
            cell.addView(value);
            cell.addView(label);
        }
        // Both texts are set on every call, so a reused cell never keeps the previous position's
        // figure.
        SportDataItem item = items.get(position);
        ((TextView) cell.getChildAt(0)).setText(item.formatValue(context, imperial) + " " + item.getUnit(context, imperial));
        ((TextView) cell.getChildAt(1)).setText(item.getLabel(context));
        return cell;
    }
}
