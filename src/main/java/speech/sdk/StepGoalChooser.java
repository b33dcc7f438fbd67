/*
 * Shows a step-goal dialog whose picker lists goals from 5000 to 20000 in steps of 1000, preset
 * from AccountPrefsStore.getStepGoal(). Setup and finish share the mapping goal = index * 1000 +
 * 5000. The callback gets the new goal only when it differs from the stored one, and the close
 * icon dismisses without calling back. Touching outside the dialog does not close it.
 */
package speech.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.view.numberpicker.NumberPicker;

/**
 * 选择步数的对话框.
 */

public class StepGoalChooser {

  /**
   * 选择步数的对话框.
   */
  public static void showStepGoalDialog(Context context, @NonNull final StepGoalCallback callback) {
    ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context,
            R.style.NPWidget_NumberPicker);
    LayoutInflater cloneInContext = LayoutInflater.from(context).cloneInContext(themeWrapper);
    View rootView = cloneInContext.inflate(R.layout.watch_dialog_other_chooser, null);
    final AlertDialog dialog = new AlertDialog.Builder(context, R.style.HealthDialog)
            .setView(rootView)
            .create();
    dialog.show();
    dialog.setCanceledOnTouchOutside(false);
    ImageView close = (ImageView) rootView.findViewById(R.id.close_card);
    final Button finishBtn = (Button) rootView.findViewById(R.id.finish_btn);
    TextView title = (TextView) rootView.findViewById(R.id.title_other);
    title.setText(context.getString(R.string.label_step_goal));
    final NumberPicker stepPicker = (NumberPicker) rootView.findViewById(R.id.number_picker);

    setupStepGoalPicker(stepPicker);
    finishBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // This is the inverse of the setup mapping; for example, index 3 gives 8000 and index 15
        // gives 20000.
        int step = stepPicker.getValue() * 1000 + 5000;
        // The stored goal is read again at click time and may be any integer, including one not in
        // the list.
        int preStepGoal = AccountPrefsStore.getStepGoal();
        if (step != preStepGoal) {
          callback.onStepGoalSelected(step);
        }
        dialog.dismiss();
      }
    });
    close.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
  }

  private static void setupStepGoalPicker(NumberPicker picker) {
    int maxStep = 20000;
    int minStep = 5000;
    int span = 1000;
    // (20000 - 5000) / 1000 + 1 gives 16 entries, indices 0 to 15.
    String[] stepDisplayValue = new String[(maxStep - minStep) / span + 1];
    for (int i = 0; i <= stepDisplayValue.length - 1; i++) {
      stepDisplayValue[i] = String.valueOf(i * span + minStep);
    }
    int stepGoal = AccountPrefsStore.getStepGoal();
    // Integer division truncates, so a stored 8500 presets index 3 (8000). Goals whose index falls
    // outside 0 to 15, such as 3000 or 21000, preset index 0 (5000) instead.
    int index = (stepGoal - minStep) / span;
    if (index < 0 || index > stepDisplayValue.length - 1) {
      index = 0;
    }
    picker.setMaxValue(stepDisplayValue.length - 1);
    picker.setMinValue(0);
    picker.setDisplayedValues(stepDisplayValue);
    picker.setValue(index);
    picker.setPickerDividerColor(Color.GRAY);
  }

  /**
   * callback.
   */
  public interface StepGoalCallback {
     void onStepGoalSelected(int stepGoal);
  }
}
