/*
 * The step-goal page: the picker offers thousands from 5 to 20 and starts at the stored goal in
 * thousands, or 8 if none is stored. The pick is saved as steps under step 5.
 */
package speech.sdk;

import android.view.View;

import com.torsazo.companion.R;
import com.torsazo.companion.view.numberpicker.NumberPicker;

/** The wizard's last page: a goal of 5000..20000 steps in thousands, stored under step 5. */
public class StepGoalFragment extends StepFragment {
    private NumberPicker thousands;

    @Override
    int title() {
        return R.string.label_step_goal;
    }

    @Override
    void setup(View v) {
        int goal = AccountPrefsStore.getStepGoal();
        // A stored goal of 12500 starts the picker at 12, because integer division drops the
        // remainder.
        thousands = picker(v, R.id.number_picker, 5, 20, goal > 0 ? goal / 1000 : 8, "000");
    }

    @Override
    int step() {
        return 5;
    }

    @Override
    String value() {
        return String.valueOf(thousands.getValue() * 1000);
    }
}
