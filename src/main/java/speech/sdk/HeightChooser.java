/*
 * Shows a height dialog in one of two forms, chosen by UnitsUtility.isImperial: a single
 * centimetre picker or a foot-and-inch pair. Both forms preset their pickers by parsing
 * AccountPrefsStore.getHeight() with the UnitSystem passed in. On finish they format the chosen
 * height back through that same UnitSystem and call the callback only when the result differs from
 * the stored height. The close icon dismisses without a callback, and outside touches do not close
 * either form.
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
 * 选择身高的对话框.
 */
public class HeightChooser {
  /**
   * Exactly one dialog is shown per call. The UnitSystem is fetched for the matching unit so that
   * parsing and formatting inside that dialog agree.
   */
  public static void chooseHeight(Context context, @NonNull HeightCallback callback) {
    if (UnitsUtility.isImperial(context)) {
      showImperialHeightDialog(context, UnitPolicy.getUnitSystem(UnitPolicy.UNIT.IMPERIAL), callback);
    } else {
      showMetricHeightDialog(context, UnitPolicy.getUnitSystem(UnitPolicy.UNIT.METRIC), callback);
    }
  }

  /**
   * 身高公制对话框.
   * @param context Context
   * @param unitSystem UnitSystem
   * @param callback HeightCallback
   */
  private static void showMetricHeightDialog(final Context context, final UnitSystem unitSystem,
      @NonNull final HeightCallback callback) {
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
    title.setText(context.getResources().getString(R.string.label_height));
    final NumberPicker heightPicker = (NumberPicker) rootView.findViewById(R.id.number_picker);

    // Picker index 0 stands for the unit system's first start height, capped at 70. For example, a
    // start of 50 stays 50, while a start of 100 becomes 70.
    int start = unitSystem.getStartHeights()[0];
    if (start > 70) {
      start = 70;
    }
    // baseHeight is final so the finish listener can add the same offset the setup used.
    final int baseHeight = start;
    setupMetricPicker(heightPicker, unitSystem, baseHeight);
    finishBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The stored height is re-read at click time. Only its first parsed part is compared,
        // against the index plus the base; for example, index 100 with base 70 gives 170.
        int preHeight = unitSystem.parseHeight(AccountPrefsStore.getHeight())[0];
        int newHeight = heightPicker.getValue() + baseHeight;
        if (newHeight != preHeight) {
          callback.onHeightSelected(unitSystem.formatHeight(new int[]{newHeight}));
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

  private static void setupMetricPicker(NumberPicker picker, UnitSystem unitSystem, int baseHeight) {
    // The same cap as the caller, repeated so the labels line up with the offset added on finish.
    if (baseHeight > 70) {
      baseHeight = 70;
    }
    // Labels run from baseHeight to 230 inclusive, giving 231 - baseHeight entries (161 for a base
    // of 70), each followed by the cm string.
    int maxHeight = 230;
    int displayedValueLength = maxHeight - baseHeight;
    String[] heights = new String[displayedValueLength + 1];
    for (int i = baseHeight; i <= maxHeight; i++) {
      heights[i - baseHeight] = i + picker.getContext().getString(R.string.cm);
    }
    int preHeight = unitSystem.parseHeight(AccountPrefsStore.getHeight())[0];
    picker.setMaxValue(displayedValueLength);
    picker.setMinValue(0);
    // The preset index is the stored height minus the base; for example, 170 - 70 = 100.
    picker.setValue(preHeight - baseHeight);
    picker.setDisplayedValues(heights);
    picker.setPickerDividerColor(Color.GRAY);
  }

  /**
   * 身高英制.
   * @param context Context
   * @param unitSystem UnitSystem
   * @param callback HeightCallback
   */
  private static void showImperialHeightDialog(final Context context, final UnitSystem unitSystem,
      @NonNull final HeightCallback callback) {
    ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context,
            R.style.NPWidget_NumberPicker);
    LayoutInflater cloneInContext = LayoutInflater.from(context).cloneInContext(themeWrapper);
    View rootView = cloneInContext.inflate(R.layout.dialog_height_chooser, null);
    final AlertDialog dialog = new AlertDialog.Builder(context, R.style.HealthDialog)
            .setView(rootView)
            .create();
    dialog.show();
    dialog.setCanceledOnTouchOutside(false);
    ImageView cancel = (ImageView) rootView.findViewById(R.id.close_card);
    Button finishHeight = (Button) rootView.findViewById(R.id.finish_height_btn);
    final NumberPicker footPicker = (NumberPicker) rootView.findViewById(R.id.foot_picker);
    final NumberPicker inchPicker = (NumberPicker) rootView.findViewById(R.id.inch_picker);
    setupImperialPickers(footPicker, inchPicker, unitSystem);
    finishHeight.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The foot and inch values are used as they are, since those pickers are ranged directly
        // in feet (1 to 8) and inches (0 to 11) rather than as offsets.
        int foot = footPicker.getValue();
        int inch = inchPicker.getValue();
        String height = unitSystem.formatHeight(foot, inch);
        String preHeight = AccountPrefsStore.getHeight();
        // The comparison is on formatted text, so the stored string must match formatHeight's
        // output to count as unchanged.
        if (!height.equals(preHeight)) {
          callback.onHeightSelected(height);
        }
        dialog.dismiss();
      }
    });
    cancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
  }

  private static void setupImperialPickers(NumberPicker foot, NumberPicker inch,
      UnitSystem unitSystem) {
    int minFoot = 1;
    int maxFoot = 8;
    int minInch = 0;
    int maxInch = 11;
    // Foot labels carry a single quote mark and inch labels a doubled one, one label per value in
    // each range.
    String[] footDisplayValue = new String[maxFoot - minFoot + 1];
    for (int i = minFoot; i <= maxFoot; i++) {
      footDisplayValue[i - minFoot] = i + "'";
    }
    String[] inchDisplayValue = new String[maxInch - minInch + 1];
    for (int i = minInch; i <= maxInch; i++) {
      inchDisplayValue[i - minInch] = i + "''";
    }
    // parseHeight is read as feet at index 0 and inches at index 1, and both are set as picker
    // values with no offset.
    int[] height = unitSystem.parseHeight(AccountPrefsStore.getHeight());
    foot.setPickerDividerColor(Color.GRAY);
    inch.setPickerDividerColor(Color.GRAY);
    foot.setMaxValue(maxFoot);
    foot.setMinValue(minFoot);
    inch.setMaxValue(maxInch);
    inch.setMinValue(minInch);
    foot.setValue(height[0]);
    inch.setValue(height[1]);
    foot.setDisplayedValues(footDisplayValue);
    inch.setDisplayedValues(inchDisplayValue);
  }

  /**
   * callback.
   */
  public interface HeightCallback {
    void onHeightSelected(String height);
  }
}
