/*
 * Profile-setup step where the user picks a birth date on three wheel pickers for year, month and
 * day. onCreateView inflates the layout under a number-picker theme, fills the label arrays in
 * setupPickers and then sets the picker ranges. The Next button turns the chosen indices into a
 * year.month.day string and gives it to the hosting activity's ProfileStepListener before moving
 * forward; the back button steps back. Both buttons do nothing unless the activity implements that
 * listener.
 */
package speech.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.view.numberpicker.NumberPicker;

public class BirthdayPickerFragment extends Fragment implements View.OnClickListener {
    NumberPicker yearPicker;
    NumberPicker monthPicker;
    NumberPicker dayPicker;
    ImageView backButton;
    TextView titleView;
    ProfileStepListener listener;
    String years[];
    String months[];
    String days[];
    Time time;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // When the host does not implement ProfileStepListener, listener stays null and the click
        // handlers skip their calls.
        if (activity instanceof ProfileStepListener) {
            listener = (ProfileStepListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cloned inflater applies the NumberPicker style to every picker in this layout.
        LayoutInflater contextInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.NPWidget_NumberPicker));
        View v = contextInflater.inflate(R.layout.fragment_birthday, null);

        backButton = (ImageView) v.findViewById(R.id.btn_card_back_normal);
        titleView = (TextView) v.findViewById(R.id.title_text);
        titleView.setText(getResources().getString(R.string.birthday));
        titleView.setTextSize(20);
        backButton.setOnClickListener(this);
        yearPicker = (NumberPicker) v.findViewById(R.id.year_picker);
        monthPicker = (NumberPicker) v.findViewById(R.id.month_picker);
        dayPicker = (NumberPicker) v.findViewById(R.id.day_picker);
        // Must run before the range calls below, because setMaxValue and setDisplayedValues read
        // the years, months and days arrays it builds.
        setupPickers();

        yearPicker.setPickerDividerColor(Color.GRAY);
        monthPicker.setPickerDividerColor(Color.GRAY);
        dayPicker.setPickerDividerColor(Color.GRAY);

        yearPicker.setMaxValue(years.length - 1);
        monthPicker.setMaxValue(11);// (0-11)
        dayPicker.setMaxValue(30);// (0-30)
        yearPicker.setMinValue(0);
        // Index 30 preselects the year 1930, since index i stands for 1900 + i.
        yearPicker.setValue(30);
        monthPicker.setMinValue(0);
        dayPicker.setMinValue(0);
        yearPicker.setDisplayedValues(years);
        monthPicker.setDisplayedValues(months);
        dayPicker.setDisplayedValues(days);
        v.findViewById(R.id.next).setOnClickListener(this);
        v.setAlpha((float) 0.3);
        return v;
    }

    public void setupPickers() {
        time = new Time();
        time.setToNow();
        // Years run from 1900 to the current year inclusive, so there are year - 1899 entries and
        // index i holds 1900 + i, the mapping onClick relies on.
        years = new String[time.year - 1899];
        for (int i = 1900; i <= time.year; i++) {
            years[i - 1900] = "" + i;
        }
        months = getActivity().getResources().getStringArray(R.array.months);
        // The labels are "1" to "31", so picker index d means day d + 1.
        days = new String[31];
        for (int i = 0; i < 31; i++) {
            days[i] = "" + (i + 1);
        }

        DateFormatUtils.linkDayPickerToMonthYear(yearPicker, monthPicker, dayPicker, days);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.next) {
            // Indices are turned back into calendar values without zero padding, so month index 2
            // and day index 4 give "3" and "5".
            String birthday = formatDate(1900 + yearPicker.getValue(), 1 + monthPicker.getValue(), 1 + dayPicker.getValue());
            if (listener != null) {
                // The result is saved under field key 4 before the listener moves to the next
                // step.
                listener.saveField(4, birthday);
                listener.nextStep();
            }
        } else if (id == R.id.btn_card_back_normal) {
            if (listener != null) {
                listener.previousStep();
            }
        }
    }

    private String formatDate(int year, int month, int day) {
        return year + "." + month + "." + day;
    }

}
