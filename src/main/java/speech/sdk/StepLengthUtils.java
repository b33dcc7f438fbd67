/*
 * Picks the step-length unit label and converts a step length for display, turning meters into
 * feet when imperial units are chosen and passing metric values through unchanged.
 */
package speech.sdk;

import android.content.Context;

import com.torsazo.wear.util.UnitsUtility;

public class StepLengthUtils {

  public static String getStepLengthUnit(Context context, boolean useImperialUnits) {
    return useImperialUnits
            ? context.getString(R.string.health_sport_data_unit_step_length_imperial)
            : context.getString(R.string.health_sport_data_unit_step_length);
  }

  public static float convertLength(float stepLength, boolean useImperialUnits) {
      return useImperialUnits ? UnitsUtility.Length.m2ft(stepLength) : stepLength;
  }
}
