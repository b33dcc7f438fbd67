/*
 * Groups date helpers driven by the "date_format" string in the "settings" preferences, which
 * defaults to yyyy-MM-dd. reorderDateParts permutes three picker ids into display order, and
 * formatDateForDisplay rearranges a dotted yyyy.MM.dd birthday the same way. An unrecognised
 * format keeps year-month-day order. linkDayPickerToMonthYear attaches month and year listeners
 * that resize the day picker to the selected month's length.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torsazo.companion.view.numberpicker.NumberPicker;

/**
 * Date Format utils class.
 */

public class DateFormatUtils {

  /**
   * These are the months, numbered 1 to 12, that have 30 days. isShortMonth checks against them.
   */
  private static final int[] SHORT_MONTHS = {4, 6, 9, 11};

  /**
   * 日期联动.
   */
  public static void linkDayPickerToMonthYear(final NumberPicker yearPicker,
      final NumberPicker monthPicker, final NumberPicker dayPicker,
      final String[] displayDays) {

    // The label arrays are built once per link call and captured by both listeners, so later
    // changes reuse them.
    final String[] display30Days = new String[30]; // 4 6 9 11
    for (int i = 0; i < 30; i++) {
      display30Days[i] = "" + (i + 1);
    }

    final String[] display29Days = new String[29]; // 2
    for (int i = 0; i < 29; i++) {
      display29Days[i] = "" + (i + 1);
    }

    final String[] display28Days = new String[28]; // 2
    for (int i = 0; i < 28; i++) {
      display28Days[i] = "" + (i + 1);
    }

    monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        // Month picker values are zero-based, so value 1 is February.
        int month = newValue + 1;
        if (month == 2) {
          // The year picker holds an offset from 1900. A year divisible by 4, such as 2000, gets
          // 29 days (max index 28); others, such as 2001, get 28 (max index 27).
          if ((yearPicker.getValue() + 1900) % 4 == 0) {
            // leap year
            dayPicker.setMinValue(0);
            dayPicker.setMaxValue(28);
            dayPicker.setDisplayedValues(display29Days);
          } else {
            dayPicker.setMinValue(0);
            dayPicker.setMaxValue(27);
            dayPicker.setDisplayedValues(display28Days);
          }
        } else if (isShortMonth(month)) {
          dayPicker.setMinValue(0);
          dayPicker.setMaxValue(29);
          dayPicker.setDisplayedValues(display30Days);
        } else {
          // For 31-day months the caller's full 31-entry labels come back with max index 30.
          dayPicker.setDisplayedValues(displayDays);
          dayPicker.setMinValue(0);
          dayPicker.setMaxValue(30);
        }
      }
    });

    yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        // A year change only matters while February (value 1) is selected; for any other month the
        // day range stays as it is.
        if (monthPicker.getValue() == 1) {
          // newValue is the year offset, so for example 100 means 2000, which is divisible by 4
          // and gets 29 days.
          if ((newValue + 1900) % 4 == 0) {
            // leap year
            dayPicker.setMinValue(0);
            dayPicker.setDisplayedValues(display29Days);
            dayPicker.setMinValue(0);
            dayPicker.setMaxValue(28);
          } else {
            dayPicker.setMinValue(0);
            dayPicker.setMaxValue(27);
            dayPicker.setDisplayedValues(display28Days);
          }
        }
      }
    });
  }

  /**
   * Whether the month (1-12) has 30 days.
   */
  private static boolean isShortMonth(int month) {
    int[] shortMonths = SHORT_MONTHS;
    for (int shortMonth : shortMonths) {
      if (month == shortMonth) {
        return true;
      }
    }
    return false;
  }

  /**
   * 根据不同的日期格式返回不同的结果.
   */
  public static int[] reorderDateParts(int[] ids) {
    int[] result = new int[3];
    Context context = AppContext.get();
    String preFromat = SharedPrefs.getStringPreference(context, "settings",
            "date_format", "yyyy-MM-dd");
    if ("yyyy-MM-dd".equals(preFromat)) {
      // The array is cloned so the caller's array is never returned itself.
      result = ids.clone();
    } else if ("dd-MM-yyyy".equals(preFromat)) {
      result[0] = ids[2]; // dd
      result[1] = ids[1]; // MM
      result[2] = ids[0]; // yyyy
    } else if ("MM-dd-yyyy".equals(preFromat)) {
      result[0] = ids[1]; // MM
      result[1] = ids[2]; // dd
      result[2] = ids[0]; // yyyy
    } else {
      result = ids.clone();
    }
    return result;
  }

  /**
   * format date yyyy.MM.dd by the date format setting.
   */
  public static String formatDateForDisplay(@NonNull String birthday) {
    // The reordering branches need at least three dot-separated parts. For example, "1989.3.5"
    // becomes "5.3.1989" under dd-MM-yyyy and "3.5.1989" under MM-dd-yyyy.
    String[] s = birthday.split("\\."); // yyyy.MM.dd
    Context context = AppContext.get();
    String preFormat = SharedPrefs.getStringPreference(context, "settings",
            "date_format", "yyyy-MM-dd");
    StringBuilder date = new StringBuilder();
    if ("yyyy-MM-dd".equals(preFormat)) {
      // Year-first and unrecognised formats return the input unchanged without reading the split
      // parts.
      return birthday;
    } else if ("dd-MM-yyyy".equals(preFormat)) {
      return date.append(s[2]).append(".").append(s[1]).append(".").append(s[0]).toString();
    } else if ("MM-dd-yyyy".equals(preFormat)) {
      return date.append(s[1]).append(".").append(s[2]).append(".").append(s[0]).toString();
    }
    return birthday;
  }
}
