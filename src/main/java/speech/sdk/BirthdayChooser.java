/*
 * Shows a birthday dialog with year, month and day pickers, which are placed according to the
 * date-format setting and preset from the stored birthday, or from 1989.1.1 when that cannot be
 * parsed. Each picker value is a zero-based offset: the year counts from 1900, and the month and
 * day count from 1. On finish the three offsets are converted back, formatted as year.month.day
 * and passed to the callback only if that text differs from AccountPrefsStore.getBirthday(). Day
 * limits follow the month and year through the listeners that linkDayPickerToMonthYear attaches.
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

import com.torsazo.companion.R;
import com.torsazo.companion.view.numberpicker.NumberPicker;

import java.util.Calendar;

/**
 * 选择生日的对话框.
 */

public class BirthdayChooser {
  public static void showBirthdayDialog(@NonNull Context context,
      @NonNull final BirthdayCallback callback) {
    ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context,
            R.style.NPWidget_NumberPicker);
    LayoutInflater cloneInContext = LayoutInflater.from(context).cloneInContext(themeWrapper);
    View rootView = cloneInContext.inflate(R.layout.watch_dialog_birthday_chooser, null);
    final AlertDialog dialog = new AlertDialog.Builder(context, R.style.HealthDialog)
            .setView(rootView)
            .create();
    dialog.show();
    dialog.setCanceledOnTouchOutside(false);
    ImageView cancel = (ImageView) rootView.findViewById(R.id.close_card);
    Button finishBirth = (Button) rootView.findViewById(R.id.finish_birth_btn);
    // The ids are permuted, not the variables. Under dd-MM-yyyy, for example, yearPicker binds to
    // the view with id day_picker and dayPicker binds to year_picker, which moves the year column
    // into the day view's slot.
    int[] datePickerId = DateFormatUtils.reorderDateParts(new int[]{
        R.id.year_picker,
        R.id.month_picker,
        R.id.day_picker
    });
    final NumberPicker yearPicker = (NumberPicker) rootView.findViewById(datePickerId[0]);
    final NumberPicker monthPicker = (NumberPicker) rootView.findViewById(datePickerId[1]);
    final NumberPicker dayPicker = (NumberPicker) rootView.findViewById(datePickerId[2]);
    setupBirthdayPickers(yearPicker, monthPicker, dayPicker, context);
    finishBirth.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Converts offsets back to calendar numbers; for example, values 89, 2 and 4 give 1989, 3
        // and 5.
        int year = yearPicker.getValue() + 1900;
        int month = monthPicker.getValue() + 1;
        int date = dayPicker.getValue() + 1;
        // The text is unpadded, so "1989.3.5" is compared with the stored string exactly. A stored
        // value in any other textual form counts as changed.
        String birthday = BirthdayUtils.formatDate(year, month, date); // yyyy.MM.dd
        String preBirthday = AccountPrefsStore.getBirthday();
        if (!birthday.equals(preBirthday)) {
          callback.onBirthdaySelected(birthday);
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

  private static void setupBirthdayPickers(NumberPicker yearPicker, NumberPicker monthPicker,
      NumberPicker dayPicker, Context context) {
    // Years run from 1900 up to the current calendar year inclusive, so index = year - 1900. In
    // 2024, for example, there would be 125 entries.
    int startYear = 1900;
    int endYear = Calendar.getInstance().get(Calendar.YEAR);
    String[] displayYears = new String[endYear - startYear + 1];
    for (int i = startYear; i <= endYear; i++) {
      displayYears[i - startYear] = "" + i;
    }
    // Month labels come from a resource array and fill indices 0 to 11 of the month picker.
    String[] displayMonths = context.getResources().getStringArray(R.array.months);

    String[] displayDays = new String[31];
    for (int i = 0; i < 31; i++) {
      displayDays[i] = "" + (i + 1);
    }
    // parseDate returns 1989, 1, 1 when the stored birthday is empty, not three dot-separated
    // parts, or not numeric.
    int[] date = BirthdayUtils.parseDate(AccountPrefsStore.getBirthday(), 1989, 1, 1);
    int year = date[0];
    int month = date[1]; // 1-12
    int day = date[2]; // 1-31
    yearPicker.setPickerDividerColor(Color.GRAY);
    monthPicker.setPickerDividerColor(Color.GRAY);
    dayPicker.setPickerDividerColor(Color.GRAY);
    // The day picker starts with all 31 days whatever the preset month. Only a later month or year
    // change, through the linked listeners, narrows it.
    yearPicker.setMaxValue(displayYears.length - 1);
    monthPicker.setMaxValue(11);
    dayPicker.setMaxValue(30);
    yearPicker.setMinValue(0);
    // A stored date is not range-checked here, so for example 1989.3.5 becomes indices 89, 2 and
    // 4.
    yearPicker.setValue(year - 1900);
    monthPicker.setValue(month - 1);
    dayPicker.setValue(day - 1);
    monthPicker.setMinValue(0);
    dayPicker.setMinValue(0);
    yearPicker.setDisplayedValues(displayYears);
    monthPicker.setDisplayedValues(displayMonths);
    dayPicker.setDisplayedValues(displayDays);
    // The full 31-day labels are handed over so the month listener can restore them when a 31-day
    // month is picked again.
    DateFormatUtils.linkDayPickerToMonthYear(yearPicker, monthPicker, dayPicker, displayDays);
  }

  /**
   * callback.
   */
  public interface BirthdayCallback {
    void onBirthdaySelected(String birthday);
  }
}
