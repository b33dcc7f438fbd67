/*
 * One wizard step: setup shows the gender radio group and checks the stored choice, and value
 * turns the current choice into the Sex ordinal string stored under step 3.
 */
package speech.sdk;

import android.view.View;
import android.widget.RadioButton;

import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.companion.R;

/** The wizard's gender page: the Sex ordinal is stored under step 3. */
public class GenderFragment extends StepFragment {
    private RadioButton male;

    @Override
    int title() {
        return R.string.your_gender;
    }

    @Override
    void setup(View v) {
        v.findViewById(R.id.gender_group).setVisibility(View.VISIBLE);
        male = (RadioButton) v.findViewById(R.id.radio_btn_male);
        // Any stored value other than the MALE ordinal, an unset one included, preselects female.
        RadioButton female = (RadioButton) v.findViewById(R.id.radio_btn_female);
        (AccountPrefsStore.getGender() == AccountConstant.Sex.MALE.ordinal() ? male : female)
                .setChecked(true);
    }

    @Override
    int step() {
        return 3;
    }

    @Override
    String value() {
        // Reads male, which setup assigns, so value must follow setup; an unchecked male yields
        // FEMALE.
        return String.valueOf((male.isChecked() ? AccountConstant.Sex.MALE
                : AccountConstant.Sex.FEMALE).ordinal());
    }
}
