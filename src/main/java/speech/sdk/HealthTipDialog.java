/*
 * Shows one of four health tips inside a borderless, untitled AlertDialog, chosen by the tipType
 * passed to the constructor. Type 0 is steps, 1 is time, 2 is count and 3 is heart rate; any other
 * value leaves the views at their layout defaults. The step tip inserts the deepSleep value stored
 * by HealthDataSync.saveGoalSettings. The cancel view dismisses the dialog.
 */
package speech.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class HealthTipDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Assigned in onCreate, so they are null before the dialog is first shown.
     */
    TextView titleView, contentView, subTitleView, subTitleSecondView;

    ImageView backgroundView;

    int tipType;

    Context context;

    public HealthTipDialog(Context context, int tipType) {
        // The dialog style is fixed; only the tip type varies per instance.
        super(context, R.style.health_tip_dialog);
        this.tipType = tipType;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature must run before setContentView, or the window rejects it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(null);
        // Inflated without a parent, so setContentView at the end attaches it as the dialog's
        // whole content.
        View contentView = getLayoutInflater().inflate(R.layout.health_detail_tips_dialog, null);

        contentView.findViewById(R.id.cancle).setOnClickListener(this);
        titleView = (TextView) contentView.findViewById(R.id.title);
        this.contentView = (TextView) contentView.findViewById(R.id.content);
        subTitleView = (TextView) contentView.findViewById(R.id.sub_title);
        subTitleSecondView = (TextView) contentView.findViewById(R.id.sub_title1);
        backgroundView = (ImageView) contentView.findViewById(R.id.dialog_bg);

        if (tipType == 0) {
            titleView.setText(R.string.health_detail_progress_step);
            subTitleView.setText(R.string.health_detail_dialog_step_title);
            subTitleSecondView.setText(R.string.health_detail_dialog_step_subtitle);
            // The summary's deepSleep fills the format argument of the step tip string.
            SleepSummary ss = HealthMessenger.getStorage().getSleepSummary(context);
            String tip = context.getResources().getString(R.string.health_detail_dialog_step_tip,
                    ss.deepSleep);
            // The tip strings are parsed as HTML so that their markup renders as styled text.
            this.contentView.setText(Html.fromHtml(tip));
            backgroundView.setImageResource(R.drawable.health_step_tip_dialog_bg);
        } else if (tipType == 1) {
            titleView.setText(R.string.health_detail_progress_time);
            subTitleView.setText(R.string.health_detail_dialog_time_title);
            subTitleSecondView.setText(R.string.health_detail_dialog_time_subtitle);
            this.contentView.setText(Html.fromHtml(context.getResources()
                    .getString(R.string.health_detail_dialog_time_tip)));
            backgroundView.setImageResource(R.drawable.health_time_tip_dialog_bg);
        } else if (tipType == 2) {
            titleView.setText(R.string.health_detail_progress_count_tip);
            subTitleView.setText(R.string.health_detail_dialog_count_title);
            subTitleSecondView.setText(R.string.health_detail_dialog_count_subtitle);
            this.contentView.setText(Html.fromHtml(context.getResources()
                    .getString(R.string.health_detail_dialog_count_tip)));
            backgroundView.setImageResource(R.drawable.health_dd_tip_dialog_bg);
        } else if (tipType == 3) {
            titleView.setText(R.string.health_detail_progress_heart_tip);
            subTitleView.setText(R.string.health_detail_dialog_heart_title);
            subTitleSecondView.setText(R.string.health_detail_dialog_heart_subtitle);
            this.contentView.setText(Html.fromHtml(context.getResources()
                    .getString(R.string.health_detail_dialog_heart_tip)));
            backgroundView.setImageResource(R.drawable.health_hr_tip_dialog_bg);
        }
        setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel view is registered with this listener, so the id check guards against
        // views wired up later.
        if (v.getId() == R.id.cancle) {
            HealthTipDialog.this.dismiss();
        }
    }
}
