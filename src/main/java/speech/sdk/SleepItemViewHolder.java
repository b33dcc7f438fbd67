/*
 * A holder is built once per row view and rebound as the list scrolls. bind stores the current
 * item and fills the four texts. The click listener, set once in the constructor, reads that
 * stored item, so a tap opens the night shown at that moment.
 */
package speech.sdk;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torsazo.health.companion.HealthSleepDetailsActivity;

import java.util.concurrent.TimeUnit;

/**
 * A night in the health centre's list: bed time to rising, time in bed, score (in its score
 * colour) and average heart rate. With openDetails a tap opens the night's details.
 */
public class SleepItemViewHolder extends RecyclerView.ViewHolder {
    private final TextView timeText;
    private final TextView durationText;
    private final TextView scoreText;
    private final TextView heartText;
    /**
     * Null until the first bind; the click listener reads it on each tap.
     */
    private HistoryViewModel.SleepItem item;

    public SleepItemViewHolder(View itemView, boolean openDetails) {
        super(itemView);
        timeText = itemView.findViewById(R.id.sleep_item_time);
        durationText = itemView.findViewById(R.id.sleep_item_duration);
        scoreText = itemView.findViewById(R.id.sleep_item_score);
        heartText = itemView.findViewById(R.id.sleep_item_heart_rate);
        // Without openDetails no listener is set, and a tap does nothing.
        if (openDetails) {
            // The night's id travels under the "sportId" extra.
            itemView.setOnClickListener(v -> v.getContext().startActivity(
                    new Intent(v.getContext(), HealthSleepDetailsActivity.class)
                            .putExtra("sportId", item.sleepId)));
        }
    }

    public void bind(HistoryViewModel.SleepItem item) {
        this.item = item;
        timeText.setText(SleepTextFormatter.formatClock(itemView.getContext(), item.startTime) + " - "
                + SleepTextFormatter.formatClock(itemView.getContext(), item.endTime));
        // toMinutes truncates before formatting: 27,000,000 ms (7.5 h) gives 450, and 95,999 ms
        // gives 1.
        durationText.setText(SleepTextFormatter.formatDuration(itemView.getContext(),
                (int) TimeUnit.MILLISECONDS.toMinutes(item.duration)));
        scoreText.setText(String.valueOf(item.score));
        // The colour depends on the score and is set on every bind, so a reused row never keeps
        // the previous night's colour.
        scoreText.setTextColor(SleepColors.getScoreColor(itemView.getContext(), item.score));
        heartText.setText(String.valueOf(item.hearRate));
    }
}
