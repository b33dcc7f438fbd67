/*
 * Base class of each health-info wizard page. onCreateView inflates the shared step layout under a
 * number-picker theme, sets the subclass's title and lets setup fill in its pickers. Clicks reach
 * the host activity only if it implements ProfileStepListener: next saves value() under step() and
 * then advances, and back goes to the previous step.
 */
package speech.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.view.numberpicker.NumberPicker;

/**
 * A page of the health-info wizard, laid out as BirthdayPickerFragment: back, title, its pickers
 * and next. Next stores the page's value and moves on; back returns to the page before.
 */
abstract class StepFragment extends Fragment implements View.OnClickListener {
    ProfileStepListener listener;
    final UnitSystem unitSystem = com.torsazo.companion.unit.UnitPolicy.getUnitSystem();

    abstract int title();

    abstract void setup(View v);

    /** The value stored for this page, under step. */
    abstract int step();

    abstract String value();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity is not a ProfileStepListener, listener stays null and onClick ignores
        // every click.
        if (activity instanceof ProfileStepListener) {
            listener = (ProfileStepListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater themed = inflater.cloneInContext(
                new ContextThemeWrapper(getActivity(), R.style.NPWidget_NumberPicker));
        // The layout is inflated with a null parent, so the root element's layout_ attributes from
        // the XML are not applied.
        View v = themed.inflate(R.layout.fragment_profile_step, null);
        ((TextView) v.findViewById(R.id.title_text)).setText(title());
        v.findViewById(R.id.btn_card_back_normal).setOnClickListener(this);
        v.findViewById(R.id.next).setOnClickListener(this);
        setup(v);
        v.setAlpha(0.3f);
        return v;
    }

    /** Shows the picker with labels from first, one per value. */
    static NumberPicker picker(View v, int id, int first, int last, int value, String suffix) {
        NumberPicker picker = (NumberPicker) v.findViewById(id);
        // Makes one label per integer from first to last inclusive. For example, first 5, last 20
        // and suffix "000" give 16 labels, "5000" through "20000". last must not be below first,
        // or the array size can go negative.
        String[] labels = new String[last - first + 1];
        for (int i = first; i <= last; i++) {
            labels[i - first] = i + suffix;
        }
        picker.setVisibility(View.VISIBLE);
        picker.setMinValue(first);
        picker.setMaxValue(last);
        picker.setDisplayedValues(labels);
        picker.setValue(value);
        picker.setPickerDividerColor(Color.GRAY);
        return picker;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        // Clicks on any view other than next or back are ignored.
        if (v.getId() == R.id.next) {
            listener.saveField(step(), value());
            listener.nextStep();
        } else if (v.getId() == R.id.btn_card_back_normal) {
            listener.previousStep();
        }
    }
}
