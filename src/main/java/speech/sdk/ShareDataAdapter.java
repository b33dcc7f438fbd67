/*
 * Grid adapter for the summary figures on the sleep share image. Each position shows a
 * preformatted value string above a label taken from a fixed list of four string resources. The
 * value at position 1 is colored by score; all others are white.
 */
package speech.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 睡眠结果----分享数据适配器
 */
public class ShareDataAdapter extends BaseAdapter {

    private List<String> values = new ArrayList<>();
    /**
     * Labels are matched to the caller's values by position, in the order duration, quality,
     * in-bed, out-of-bed. The values list must follow that order and hold at most four entries.
     */
    private int[] labelIds = new int[]{
            R.string.health_sleep_during, R.string.health_sleep_quality,
            R.string.health_sleep_inbed, R.string.health_sleep_outbed};
    private Context context;

    public ShareDataAdapter(Context context, List<String> datas) {
        this.context = context;
        this.values = datas;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the value string.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Inflated without a parent, so the item layout's own root layout params are not
            // applied against the grid.
            convertView = inflater.inflate(R.layout.health_share_item, null);
            bindItem(convertView, position);
            return convertView;
        } else {
            bindItem(convertView, position);
            return convertView;
        }
    }


    private void bindItem(View view, final int position) {
        // Position 1 is parsed with Float.valueOf to pick the score color, so it must hold a plain
        // number such as "82". Other text throws NumberFormatException.
        if (position == 1) {
            ((TextView) view.findViewById(R.id.share_value)).setTextColor(SleepColors.getScoreColor(view.getContext(), Float.valueOf(values.get(position))));
        } else {
            ((TextView) view.findViewById(R.id.share_value)).setTextColor(view.getResources().getColor(R.color.white));
        }
        ((TextView) view.findViewById(R.id.share_value)).setText(values.get(position));
        ((TextView) view.findViewById(R.id.share_type_des)).setText(view.getContext().getString(labelIds[position]));
    }
}
