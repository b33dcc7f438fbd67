/*
 * Shows a modal dialog with one number picker of thirteen hour ranges, for start hours 0 to 12,
 * preset from AccountPrefsStore.getActiveHour(). The finish button reads the picked start hour and
 * passes it to the callback only when it differs from that stored value, then dismisses. The close
 * icon dismisses without calling back. setupActiveHourPicker must fill and range the picker before
 * either listener can read it.
 */
package speech.sdk;

import android.content.Context;
import android.support.v7.app.AlertDialog;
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
 * 选择活动时间的对话框.
 */
public class ActiveHourChooser {

  /**
   * 选择活动时间的对话框.
   * @param context Context
   * @param callback ActiveHourCallback
   */
  public static void showActiveHourDialog(Context context, final ActiveHourCallback callback) {
    // The inflater is cloned under the number-picker theme so the pickers inside the inflated
    // layout take that style, while the dialog frame uses the separate HealthDialog style.
    ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context,
            R.style.NPWidget_NumberPicker);
    LayoutInflater cloneInContext = LayoutInflater.from(context).cloneInContext(themeWrapper);
    View rootView = cloneInContext.inflate(R.layout.dialog_active_hour_chooser, null);
    final AlertDialog dialog = new AlertDialog.Builder(context, R.style.HealthDialog)
            .setView(rootView)
            .create();
    dialog.show();
    // Touching outside the dialog does not close it, so the finish button and the close icon are
    // the on-screen ways out.
    dialog.setCanceledOnTouchOutside(false);
    ImageView close = (ImageView) rootView.findViewById(R.id.close_card);
    final Button finishBtn = (Button) rootView.findViewById(R.id.finish_btn);
    TextView title = (TextView) rootView.findViewById(R.id.title_other);
    title.setText(context.getString(R.string.label_active_hour_start));
    final NumberPicker hourPicker = (NumberPicker) rootView.findViewById(R.id.number_picker);

    setupActiveHourPicker(hourPicker);
    finishBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker's minimum is 0, so its value is the start hour itself with no offset to add.
        int value = hourPicker.getValue();
        // Re-confirming the current hour does not fire the callback.
        if (value != AccountPrefsStore.getActiveHour()) {
          callback.onActiveHourSelected(value);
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

  private static void setupActiveHourPicker(NumberPicker picker) {
    // Thirteen entries, one per start hour 0 to 12, each labelled by formatHourRange; for example,
    // index 0 reads as 0 to 11 and index 12 as 12 to 23.
    String[] displayInterval = new String[12 + 1];
    for (int i = 0; i <= displayInterval.length - 1; i++) {
      displayInterval[i] = HourRangeFormatter.formatHourRange(picker.getContext(), i);
    }
    picker.setDisplayedValues(displayInterval);
    picker.setMinValue(0);
    picker.setMaxValue(displayInterval.length - 1);
    // The value is set after the range so it is applied against the 0 to 12 bounds.
    picker.setValue(AccountPrefsStore.getActiveHour());
  }

  /**
   * callback.
   */
  public interface ActiveHourCallback {
    void onActiveHourSelected(int hour);
  }
}
