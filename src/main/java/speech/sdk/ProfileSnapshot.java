/*
 * Holds a user profile as display strings and merges a ProfileResponse into them. Each field the
 * response defines is formatted and compared with the stored text, and updateFrom reports whether
 * any text changed.
 */
package speech.sdk;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Profile snapshot for update or compare easily.
 *
 */
public final class ProfileSnapshot {
  public String birthdayText;
  public String heightText;
  public String weightText;
  public String sexText;

  private static final SimpleDateFormat dateFormat =
      new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

  /**
   * Compares and updates this to the target.
   *
   * @param target the target profile.
   * @return <code>true</code> if any field has been updated.
   */
  public boolean updateFrom(ProfileResponse target) {
    boolean dirty = false;
    // The response carries only a year; month and day come from the stored birthday text,
    // defaulting to January 1 when it is empty or unparsable, e.g. "1990.05.07" with year 1992
    // gives "1992.05.07".
    if (target.birthday > 0) {
      final Calendar cal = parseBirthday(birthdayText);
      try {
        final int year = target.birthday;
        if (!cal.isSet(Calendar.DAY_OF_MONTH)) cal.set(Calendar.DAY_OF_MONTH, 1);
        if (!cal.isSet(Calendar.MONTH)) cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.YEAR, year);
        String s = dateFormat.format(cal.getTime());
        if (!TextUtils.equals(s, birthdayText)) {
          birthdayText = s;
          dirty = true;
        }
      } catch (NumberFormatException e) {
        // ignore
      }
    }
    // Zero or negative height and weight leave the stored text unchanged.
    if (target.height > 0) {
      String s = String.valueOf(target.height);
      if (!TextUtils.equals(s, heightText)) {
        heightText = s;
        dirty = true;
      }
    }
    if (target.weight > 0) {
      String s = String.valueOf(target.weight);
      if (!TextUtils.equals(s, weightText)) {
        weightText = s;
        dirty = true;
      }
    }
    // -1 means no sex given; 0 maps to FEMALE, 1 to MALE, and any other value to an empty string.
    if (target.sex != -1) {
      String s = "";
      switch (target.sex) {
        case 0:
          s = "FEMALE";
          break;
        case 1:
          s = "MALE";
          break;
      }
      if (!TextUtils.equals(s, sexText)) {
        sexText = s;
        dirty = true;
      }
    }
    return dirty;
  }

  /**
   * Returns a cleared Calendar, with no fields set, when the text is empty or fails to parse,
   * which lets the isSet checks in updateFrom detect a missing day and month.
   */
  private Calendar parseBirthday(String s) {
    final Calendar cal = Calendar.getInstance();
    cal.clear();
    if (!TextUtils.isEmpty(s)) {
      try {
        cal.setTime(dateFormat.parse(s));
      } catch (ParseException e) {
        // ignore
      }
    }
    return cal;
  }
}
