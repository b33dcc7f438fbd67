/*
 * Converts birthdays between numbers and dot-separated text, for example 1989, 3, 5 to "1989.3.5"
 * and back.
 */
package speech.sdk;

import android.text.TextUtils;

/**
 * 格式化生日日期.
 */

class BirthdayUtils {

  static String formatDate(int year, int month, int date) {
    return year + "." + month + "." + date;
  }

  /**
   * Returns the given defaults on empty text, on anything other than three parts, or on a
   * non-integer part. Parsed values are not range-checked.
   */
  static int[] parseDate(String originBirthday, int year, int month, int day) {
    int[] date = {year, month, day};
    if (TextUtils.isEmpty(originBirthday)) {
      return date;
    }
    String[] split = originBirthday.split("\\.");
    if (split.length != 3) {
      return date;
    }
    try {
      return new int[]{
          Integer.parseInt(split[0]),
          Integer.parseInt(split[1]),
          Integer.parseInt(split[2])
      };
    } catch (NumberFormatException e) {
      Logger.error("BirthdayUtils", "parse number err", e);
      return date;
    }
  }

}
