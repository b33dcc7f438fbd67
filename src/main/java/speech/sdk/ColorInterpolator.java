/*
 * Maps a value to a color along a piecewise-linear gradient: interpolateColor finds the two stops
 * around the value and blendColors mixes their colors channel by channel, always giving an opaque
 * color because Color.rgb drops alpha.
 */
package speech.sdk;

import android.graphics.Color;

/**
 * Color interpolator.
 */
public class ColorInterpolator {
  public static int interpolateColor(int[] colors, float[] stops, float value) {
    int index;
    final int length = stops.length;
    if (value <= stops[0]) return colors[0];
    if (value >= stops[length - 1]) return colors[length - 1];
    for (index = 1; index < length && value > stops[index]; index++) {
      if (stops[index] == value) return colors[index];
    }
    // The ratio is the value's fraction of the way between the surrounding stops; with stops {0,
    // 10, 20} and value 15, index ends at 2 and the ratio is 0.5.
    return blendColors(colors[index - 1], colors[index],
        (value - stops[index - 1]) / (stops[index] - stops[index - 1]));
  }


  public static int blendColors(int left, int right, float ratio) {
    final int red = blendChannel(Color.red(left), Color.red(right), ratio);
    final int green = blendChannel(Color.green(left), Color.green(right), ratio);
    final int blue = blendChannel(Color.blue(left), Color.blue(right), ratio);
    return Color.rgb(red, green, blue);
  }

  private static int blendChannel(int a, int b, float ratio) {
    // Channels 100 and 200 at ratio 0.25 give 125.
    return a + Math.round(ratio * (b - a));
  }
}
