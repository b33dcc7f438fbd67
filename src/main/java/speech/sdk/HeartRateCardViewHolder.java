/*
 * Shows the 24-hour heart-rate summary card: an hourly progress chart plus average, maximum and
 * minimum labels. The constructor sets the title. It wires the more button to open the heart-rate
 * list screen and the help button to show a tip dialog. bind fills the chart and labels from
 * HeartRateStats and does nothing when given null.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.health.companion.HealthHeartRateActivity;
import com.torsazo.health.companion.provider.Recorder;
import com.torsazo.health.companion.ui.HealthTimeProgressView;

import java.util.ArrayList;
import java.util.List;

public class HeartRateCardViewHolder extends RecyclerView.ViewHolder {

    private HealthTimeProgressView progressView;
    private TextView averageText;
    private TextView maxText;
    private TextView minText;

    public HeartRateCardViewHolder(View view, boolean hideMore) {
        super(view);
        TextView title = (TextView) itemView.findViewById(R.id.health_heart_rate_title);
        title.setText(itemView.getContext().getString(R.string.health_24_heart_rate_title));

        itemView.findViewById(R.id.heart_rate_more).setVisibility(View.GONE);

        progressView = (HealthTimeProgressView) view.findViewById(R.id.heart_rate_progress);
        Button button = (Button) itemView.findViewById(R.id.heart_rate_more);
        // This call sets the final visibility of the more button hidden above, so hideMore alone
        // decides whether it shows.
        button.setVisibility(hideMore ? View.GONE : View.VISIBLE);
        button.setOnClickListener(HeartRateCardViewHolder::openHeartRateList);
        view.findViewById(R.id.heart_rate_help).setOnClickListener(view1 -> showHelpDialog(view, view1));

        averageText = (TextView) view.findViewById(R.id.heart_rate_average);
        maxText = (TextView) view.findViewById(R.id.heart_rate_max);
        minText = (TextView) view.findViewById(R.id.heart_rate_min);
    }

    private static void openHeartRateList(View view) {
        Intent intent = new Intent(view.getContext(), HealthHeartRateActivity.class);
        view.getContext().startActivity(intent);
    }

    private static void showHelpDialog(View view, View v1) {
        Context context = view.getContext();
        HealthTipDialog dialog = new HealthTipDialog(context, 3);
        dialog.show();
    }

    public void bind(HeartRateAnalyzer.HeartRateStats summary) {
        if (summary == null) {
            return;
        }
        List<Recorder.Item> datas = new ArrayList<>();
        // Adds one Recorder.Item per hour, 0 through 23. hourlyValues must hold at least 24
        // entries, or the indexing throws ArrayIndexOutOfBoundsException.
        for (int i=0;i<24;i++){
            datas.add(new Recorder.Item(i, summary.hourlyValues[i]));
        }

        progressView.loadHeartRateData(datas, 0, 1);

        Context context = itemView.getContext();
        // An average of 0 means no data: all three labels are dimmed to half opacity and show "-".
        // For example, average 0 with max 120 still shows "-" for the maximum.
        final boolean nostat = summary.average == 0;
        final float alpha = nostat ? 0.5f : 1.0f;
        averageText.setAlpha(alpha);
        maxText.setAlpha(alpha);
        minText.setAlpha(alpha);
        averageText.setText(context.getString(R.string.health_sport_share_data_hr_avg,
            String.valueOf(nostat ? "-" : summary.average)));
        maxText.setText(context.getString(R.string.health_sport_share_data_hr_max,
            String.valueOf(nostat ? "-" : summary.max)));
        minText.setText(context.getString(R.string.health_sport_share_data_hr_min,
            String.valueOf(nostat ? "-" : summary.min)));
    }
}
