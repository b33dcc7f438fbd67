/*
 * Shows a dialog with a two-entry picker for metric or imperial units, preset from
 * SettingsHelper's current unit setting. The picker index doubles as an index into UNIT_KEYS, so
 * finish hands "metric" or "imperial" to the callback. Unlike the other choosers, it calls back
 * every time, even when the choice is unchanged. The close icon dismisses without calling back.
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
 * 选择单位的对话框.
 */

public class UnitChooser {
  /**
   * Index 0 is metric and index 1 is imperial. This order must match the labels in unitPickerArray
   * and the indices returned by getSelectedUnitIndex.
   */
  private static final String[] UNIT_KEYS = {"metric", "imperial"};

  /**
   * 选择单位的对话框.
   */
  public static void showUnitDialog(Context context, @NonNull final UnitCallback callback) {
    ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context,
            R.style.NPWidget_NumberPicker);
    LayoutInflater cloneInContext = LayoutInflater.from(context).cloneInContext(themeWrapper);
    // The localized labels follow the same order as UNIT_KEYS, so the text shown at each index
    // names the key that will be sent.
    final String[] unitPickerArray = new String[] {
        context.getString(R.string.label_unit_metric),
        context.getString(R.string.label_unit_imperial)
    };
    View rootView = cloneInContext.inflate(R.layout.watch_dialog_other_chooser, null);
    final AlertDialog dialog = new AlertDialog.Builder(context, R.style.HealthDialog)
            .setView(rootView)
            .create();
    dialog.show();
    dialog.setCanceledOnTouchOutside(false);
    ImageView close = (ImageView) rootView.findViewById(R.id.close_card);
    final Button finishBtn = (Button) rootView.findViewById(R.id.finish_btn);
    TextView title = (TextView) rootView.findViewById(R.id.title_other);
    title.setText(context.getString(R.string.label_unit_title));
    final NumberPicker unitPicker = (NumberPicker) rootView.findViewById(R.id.number_picker);

    setupUnitPicker(unitPickerArray, context, unitPicker);
    finishBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker is ranged 0 to 1, the length of UNIT_KEYS, so the index stays within the
        // array.
        callback.onUnitSelected(UNIT_KEYS[unitPicker.getValue()]);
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

  private static void setupUnitPicker(String[] unitPickerArray, Context context,
      NumberPicker picker) {
    // The range is derived from the label count, so adding a unit means extending this array,
    // UNIT_KEYS and the index lookup together.
    picker.setMaxValue(unitPickerArray.length - 1);
    picker.setMinValue(0);
    picker.setDisplayedValues(unitPickerArray);
    picker.setValue(getSelectedUnitIndex(context));
    picker.setPickerDividerColor(Color.GRAY);
  }

  private static int getSelectedUnitIndex(Context context) {
    String curUnit = SettingsHelper.getInstance().getUnitSetting(context);
    // Any setting other than "imperial", including null or an unknown string, presets metric at
    // index 0.
    if ("imperial".equals(curUnit)) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * callback.
   */
  public interface UnitCallback {
     void onUnitSelected(String unit);
  }
}
