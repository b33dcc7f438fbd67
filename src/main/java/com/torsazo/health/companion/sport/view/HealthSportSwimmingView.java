/*
 * Builds a vertical list of text views in code rather than from a layout. The fixed rows are the
 * basics heading, the pool line, the style row and the segments heading, followed by a container
 * that holds one line per segment. setPoolInfo fills the pool line, and setSegments rebuilds the
 * segment lines. Both read the metric or imperial setting each time they run. The detailed flag is
 * only read while rows are built, so setDetailed must come before setSegments to take effect.
 */
package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsazo.fitness.core.data.pojo.SportDataType;
import com.torsazo.wear.util.UnitsUtility;

import java.util.List;

import speech.sdk.R;
import speech.sdk.SportFormatter;
import speech.sdk.SportRecordModel;
import speech.sdk.SwimSegment;

/**
 * A swim record's section: the pool (length and lengths swum) under its "basics" heading, the
 * style row, and one row per length group (distance, time, strokes) under the "segments" heading;
 * the headings and the style row are clickable (their explanations).
 */
public class HealthSportSwimmingView extends LinearLayout {
    /**
     * The line filled by setPoolInfo with pool length and lengths swum.
     */
    private final TextView poolInfo;
    /**
     * The style row; setSegments can attach a click listener to it.
     */
    private final TextView swimType;
    /**
     * Container for the per-segment lines, cleared and refilled by setSegments.
     */
    private final LinearLayout rows;
    /**
     * When true, rows built afterwards also show the stroke count; existing rows are not redrawn.
     */
    private boolean detailed;

    public HealthSportSwimmingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Views are appended in this order, which is their order on screen from top to bottom.
        add(R.id.swim_basedes, context.getString(R.string.swim_base_des));
        // The pool line gets no id and starts empty until setPoolInfo runs.
        poolInfo = add(View.NO_ID, "");
        swimType = add(R.id.swim_type, context.getString(R.string.swim_style));
        add(R.id.swim_segment_des, context.getString(R.string.swim_segment_des));
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
    }

    /**
     * Creates a text view, appends it as the next child of this layout and returns it so callers
     * can keep a reference.
     */
    private TextView add(int id, String text) {
        TextView view = new TextView(getContext());
        view.setId(id);
        view.setText(text);
        addView(view);
        return view;
    }

    public void setPoolInfo(float trips, int poolLength) {
        boolean imperial = UnitsUtility.isImperial(getContext());
        // The lengths swum are rounded to a whole number. For example, trips 19.6 shows as 20, and
        // the pool length is formatted in the unit chosen for the device.
        poolInfo.setText(getContext().getString(R.string.swim_pool_length) + " "
                + SportFormatter.formatValue(SportDataType.SwimPoolLength, poolLength, imperial)
                + SportFormatter.getUnit(getResources(), imperial, SportDataType.SwimPoolLength) + "  "
                + getContext().getString(R.string.swim_trips) + " " + Math.round(trips));
    }

    /** The segments' rows and the record's pool, each where given. */
    public void setData(List<SwimSegment> segments, SportRecordModel record) {
        // Null segments skip setSegments altogether, so the existing rows stay; a null record
        // likewise leaves the pool line as it was.
        if (segments != null) {
            setSegments(segments, null);
        }
        if (record != null) {
            setPoolInfo(record.swimTrips, record.swimPoolLength);
        }
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    public void setSwimmingSegment(List<SwimSegment> segments) {
        // Passing a null listener keeps whatever listener the style row already had.
        setSegments(segments, null);
    }

    /** One row per segment; with detail, strokes too. The listener takes the style row's clicks. */
    public void setSegments(List<SwimSegment> segments, View.OnClickListener listener) {
        // A null listener does not clear an earlier one.
        if (listener != null) {
            swimType.setOnClickListener(listener);
        }
        // The rows are cleared before the null check, so calling setSegments with null empties the
        // list.
        rows.removeAllViews();
        if (segments == null) {
            return;
        }
        boolean imperial = UnitsUtility.isImperial(getContext());
        String unit = SportFormatter.getUnit(getResources(), imperial, SportDataType.SwimDistance);
        for (SwimSegment segment : segments) {
            TextView row = new TextView(getContext());
            // Each row reads index, distance with unit, then pace rounded to whole seconds. For
            // example, index 3 with pace 41.6 gives "3. " + distance + unit + "  42s".
            String text = segment.index + ". " + SportFormatter.formatValue(SportDataType.SwimDistance, segment.distance, imperial)
                    + unit + "  " + Math.round(segment.pace) + "s";
            row.setText(detailed ? text + "  " + getContext().getString(R.string.swim_stroke) + " " + segment.stroke : text);
            rows.addView(row);
        }
    }
}
