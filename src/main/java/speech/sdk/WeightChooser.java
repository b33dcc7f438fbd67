/*
 * Shows a weight dialog with one picker whose values are offsets from 30. The picker covers 30 to
 * 450 in pounds when UnitsUtility.isImperial is true and 30 to 200 in kilograms otherwise, preset
 * from AccountPrefsStore.getWeight() parsed by the current UnitSystem. On finish, 30 is added
 * back; if the result differs from the parsed stored weight, it is formatted with the same
 * UnitSystem and passed to the callback. The close icon dismisses without calling back.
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
import com.torsazo.companion.unit.UnitPolicy;
import com.torsazo.wear.util.UnitsUtility;

/**
 * 选择体重的对话框.
 */

public class WeightChooser {

  /**
   * 选择体重的对话框.
   * @param context Context
   * @param callback WeightCallback
   */
  public static void showWeightDialog(final Context context, @NonNull final WeightCallback callback) {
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
    title.setText(context.getString(R.string.label_weight));

    // One UnitSystem is captured for both setup and the finish listener, so the weight is parsed
    // and formatted by the same system.
    final UnitSystem unitSystem = UnitPolicy.getCurrentUnitSystem();
    final NumberPicker weightPicker = (NumberPicker) rootView.findViewById(R.id.number_picker);
    if (UnitsUtility.isImperial(context)) {
      setupImperialWeightPicker(weightPicker, unitSystem);
    } else {
      setupMetricWeightPicker(weightPicker, unitSystem);
    }
    finishBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        int newWeightPickerValue = weightPicker.getValue();
        UnitsUtility.isImperial(context);
        // The offset of 30 matches minWeight in both setup methods, so changing either minimum
        // also requires changing this value. For example, index 40 gives 70.
        int newWeight = newWeightPickerValue + 30;
        // The stored weight is parsed again at click time, so the comparison is against its
        // current value.
        if (newWeight != unitSystem.parseWeight(AccountPrefsStore.getWeight())) {
          callback.onWeightSelected(unitSystem.formatWeight(newWeight));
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

  private static void setupImperialWeightPicker(NumberPicker picker, UnitSystem unitSystem) {
    int minWeight = 30;
    int maxWeight = 450;
    // 450 - 30 + 1 = 421 entries, where index = pounds - 30.
    int displayedValueLength = maxWeight - minWeight + 1;
    String[] weightDisplayValue = new String[displayedValueLength];
    for (int i = minWeight; i <= maxWeight; i++) {
      // Each label is the number followed by the localized lbs string.
      weightDisplayValue[i - minWeight] = i
              + picker.getContext().getString(R.string.lbs);
    }
    int preWeight = unitSystem.parseWeight(AccountPrefsStore.getWeight());

    picker.setMinValue(0);
    picker.setMaxValue(weightDisplayValue.length - 1);
    // A stored 150 pounds, for example, presets index 120. A stored value below 30 or above 450
    // gives an index outside the picker's range.
    picker.setValue(preWeight - minWeight);
    picker.setDisplayedValues(weightDisplayValue);
    picker.setPickerDividerColor(Color.GRAY);
  }

  private static void setupMetricWeightPicker(NumberPicker picker, UnitSystem unitSystem) {
    int minWeight = 30;
    int maxWeight = 200;
    // 200 - 30 + 1 = 171 entries, where index = kilograms - 30.
    String[] weightDisplayValue = new String[maxWeight - minWeight + 1];
    for (int i = minWeight; i <= maxWeight; i++) {
      weightDisplayValue[i - minWeight] = i + picker.getContext().getString(R.string.kg);
    }
    int preWeight = unitSystem.parseWeight(AccountPrefsStore.getWeight());

    picker.setMinValue(0);
    picker.setMaxValue(weightDisplayValue.length - 1);
    // A stored 70 kilograms, for example, presets index 40. A stored value outside 30 to 200 gives
    // an index outside the picker's range.
    picker.setValue(preWeight - minWeight);
    picker.setDisplayedValues(weightDisplayValue);
    picker.setPickerDividerColor(Color.GRAY);
  }

  /**
   * callback.
   */
  public interface WeightCallback {
    void onWeightSelected(String weight);
  }
}
