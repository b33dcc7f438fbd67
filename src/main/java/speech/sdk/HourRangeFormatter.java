/*
 * Builds a twelve-hour window label from a start hour by passing the start and start + 11 to the
 * start_end_hour_formatter string; for example, 8 gives 8 and 19.
 */
package speech.sdk;

import android.content.Context;

import com.torsazo.companion.R;

/**
 * 时间格式化.
 */

public class HourRangeFormatter {
  /**
   * 时间格式化.
   */
  public static String formatHourRange(Context context, int startHour) {
    return context.getString(R.string.start_end_hour_formatter,
            startHour, startHour + 11);
  }
}
