/*
 * Looks up a list row's four text views once and fills them from a history sport item on each
 * bind.
 */
package speech.sdk;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

/**
 * A sport record in the health centre's list: its type, start time, duration in minutes and how
 * much of its target was reached.
 */
public class SportItemViewHolder extends RecyclerView.ViewHolder {
    private final TextView typeText;
    private final TextView timeText;
    private final TextView durationText;
    private final TextView percentText;

    public SportItemViewHolder(View itemView) {
        super(itemView);
        typeText = itemView.findViewById(R.id.sport_item_type);
        timeText = itemView.findViewById(R.id.sport_item_time);
        durationText = itemView.findViewById(R.id.sport_item_duration);
        percentText = itemView.findViewById(R.id.sport_item_percent);
    }

    public void bind(HistoryViewModel.SportItem item) {
        // The enum constant's name is shown as it stands.
        typeText.setText(item.sportType.name());
        // Always a 24-hour clock, whatever the device setting.
        timeText.setText(DateFormat.format("HH:mm", item.startTime));
        // toMinutes truncates, so 119999 ms shows as 1 minute.
        durationText.setText(itemView.getContext().getString(R.string.health_sport_item_minutes,
                TimeUnit.MILLISECONDS.toMinutes(item.duration)));
        // The value is shown as it comes, with % appended.
        percentText.setText(item.percentCompletion + "%");
    }
}
