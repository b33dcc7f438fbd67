/*
 * List adapter that shows swim segments as rows of index, distance, pace, stroke and speed.
 * getView inflates a row once and keeps its text views in a holder stored as the view's tag, and
 * bindRow refills that holder for each position.
 */
package speech.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torsazo.fitness.core.data.pojo.SportDataType;
import com.torsazo.wear.util.UnitsUtility;

import java.util.List;

public class SwimSegmentAdapter extends BaseAdapter {

    private Context context;
    private List<SwimSegment> items;

    /**
     * Keeps the caller's list by reference; items must not be null, since getCount reads its size.
     */
    public SwimSegmentAdapter(Context context, List<SwimSegment> items) {
        this.context = context;
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, not the segment; callers needing the segment must
        // read it from the list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SwimSegmentViewHolder holder;
        View localView;
        // Recycled rows reuse the holder from their tag, skipping the findViewById lookups.
        if (view == null) {
            localView = LayoutInflater.from(context).inflate(R.layout
                    .health_sport_swim_segment_item, null);
            holder = new SwimSegmentViewHolder(localView);
            localView.setTag(holder);
        } else {
            localView = view;
            holder = (SwimSegmentViewHolder) localView.getTag();
        }
        bindRow(holder, position);
        return localView;
    }

    @SuppressLint("DefaultLocale")
    private void bindRow(SwimSegmentViewHolder holder, int position) {
        holder.idView.setText(String.format("%d", items.get(position).index));
        holder.distanceView.setText(String.format("%d", items.get(position).distance));
        holder.paceView.setText(SportFormatter.formatValue(SportDataType.SwimPace, items.get(position).pace,
                UnitsUtility.isImperial(context)));
        holder.strokeView.setText(String.format("%d", items.get(position).stroke));
        holder.speedView.setText(String.format("%d", items.get(position).speed));
    }

    /**
     * Caches the five text views of one row.
     */
    class SwimSegmentViewHolder {

        TextView idView, distanceView, paceView, strokeView, speedView;

        SwimSegmentViewHolder(View view) {
            idView = (TextView) view.findViewById(R.id.swim_segment_id);
            distanceView = (TextView) view.findViewById(R.id.swim_segment_distance);
            paceView = (TextView) view.findViewById(R.id.swim_segment_pace);
            strokeView = (TextView) view.findViewById(R.id.swim_segment_stroke);
            speedView = (TextView) view.findViewById(R.id.swim_segment_speed);
        }
    }
}
