/*
 * Fills the height pickers from the saved height, which unitSystem parses into whole numbers.
 * value() joins the picked numbers back into text through unitSystem.formatHeight, using the one-
 * or two-argument form by unit system.
 */
package speech.sdk;

import android.view.View;

import com.torsazo.companion.R;
import com.torsazo.companion.view.numberpicker.NumberPicker;
import com.torsazo.wear.util.UnitsUtility;

/**
 * The wizard's height page, in the units of the setting: 70..230 cm, or 1..8 ft and 0..11 in.
 * Stored under step 1 in the account's form.
 */
public class HeightFragment extends StepFragment {
    private NumberPicker first;
    /**
     * Left null in metric mode; value() relies on that to choose the single-value format.
     */
    private NumberPicker inches;

    @Override
    int title() {
        return R.string.label_height;
    }

    @Override
    void setup(View v) {
        // height[0] seeds the feet or centimetre picker, and height[1] seeds the inch picker,
        // which exists only in imperial mode.
        int[] height = unitSystem.parseHeight(AccountPrefsStore.getHeight());
        if (UnitsUtility.isImperial(getActivity())) {
            first = picker(v, R.id.foot_picker, 1, 8, height[0], "'");
            inches = picker(v, R.id.inch_picker, 0, 11, height[1], "''");
        } else {
            first = picker(v, R.id.number_picker, 70, 230, height[0], getString(R.string.cm));
        }
    }

    @Override
    int step() {
        return 1;
    }

    @Override
    String value() {
        return inches != null ? unitSystem.formatHeight(first.getValue(), inches.getValue())
                : unitSystem.formatHeight(first.getValue());
    }
}
