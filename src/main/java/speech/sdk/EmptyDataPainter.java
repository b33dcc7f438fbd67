/*
 * Draws a half-transparent white "no data" label on a canvas. init loads the string, paint and
 * measurements once into static fields, so it must run before draw. draw then centres the label
 * horizontally on x and paints only in ambient mode.
 */
package speech.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class EmptyDataPainter {
  private static String noDataText;
  private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static int textWidth;
  private static float textBaseline;

  public static void init(Context context) {
    if (noDataText == null) {
      noDataText = context.getString(R.string.health_sport_detail_no_data);
      paint.setColor(context.getResources().getColor(android.R.color.white));
      paint.setAlpha(128);
      paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.health_sport_detail_text_size_large));
      final Rect bounds = new Rect();
      paint.getTextBounds(noDataText, 0, noDataText.length(), bounds);
      textWidth = bounds.width();
      // ascent is negative, so this is the offset from the baseline to the text's vertical middle;
      // subtracting it in draw centres the text on baselineY.
      textBaseline = (paint.descent() + paint.ascent()) / 2;
    }
  }

  public static void draw(Canvas canvas, boolean isAmbient, float x, float baselineY,
                          boolean adjustBaselineY) {
    if (isAmbient) {
      float dy = adjustBaselineY ? textBaseline : 0;
      // textWidth / 2 is integer division, so odd widths round down.
      canvas.drawText(noDataText, x - textWidth / 2, baselineY - dy, paint);
    }
  }
}
