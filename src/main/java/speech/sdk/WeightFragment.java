/*
 * Wizard page where the user picks a whole-number weight on a number picker; the choice is
 * returned as a formatted string for step 2.
 */
package speech.sdk;

import android.view.View;

import com.torsazo.companion.R;
import com.torsazo.companion.view.numberpicker.NumberPicker;
import com.torsazo.wear.util.UnitsUtility;

/** The wizard's weight page: 30..200 kg or 30..450 lbs, stored under step 2. */
public class WeightFragment extends StepFragment {
    private NumberPicker weight;

    @Override
    int title() {
        return R.string.label_weight;
    }

    @Override
    void setup(View v) {
        // unitSystem parses the stored weight string into the picker's starting value.
        int value = unitSystem.parseWeight(AccountPrefsStore.getWeight());
        // Imperial units get a 30..450 range labeled lbs; all other settings get 30..200 labeled
        // kg.
        if (UnitsUtility.isImperial(getActivity())) {
            weight = picker(v, R.id.number_picker, 30, 450, value, getString(R.string.lbs));
        } else {
            weight = picker(v, R.id.number_picker, 30, 200, value, getString(R.string.kg));
        }
    }

    @Override
    int step() {
        return 2;
    }

    @Override
    String value() {
        // The picked integer is formatted by the same unitSystem that parsed the starting value in
        // setup.
        return unitSystem.formatWeight(weight.getValue());
    }
}
