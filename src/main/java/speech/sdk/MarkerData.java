/*
 * Describes a circular map marker and draws it into a bitmap. The description holds a position,
 * outer and inner disc radii and colors, and an optional centred label. Builder collects the
 * values and copies them into public fields. renderIcon draws from those fields on every call, so
 * changing a field alters the next render.
 */
package speech.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

public class MarkerData {
    public double latitude;
    public double longitude;
    public int radius;
    public int innerRadius;
    public int outerColor;
    public int innerColor;
    public String text;
    public int textColor;
    public int textSize;

    public Bitmap renderIcon() {
        Paint paint = new Paint();
        // The bitmap is a square with side 2 * radius, so radius 20 gives 40 by 40 pixels. radius
        // must be positive, or createBitmap throws IllegalArgumentException. ARGB_4444 uses half
        // the memory of ARGB_8888 but has coarser colors.
        Bitmap bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        paint.setAntiAlias(true);

        // Clears the bitmap to fully transparent, so the corners outside the disc show the map
        // through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(outerColor);
        // The outer disc fills the whole square, centred at (radius, radius).
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setColor(innerColor);        //内圆
        // Drawn over the outer disc with the same centre. An innerRadius larger than radius is cut
        // off at the bitmap edge.
        canvas.drawCircle(radius, radius, innerRadius, paint);

        // Text settings
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        // The width is 2 * radius and therefore even, so the integer division centres exactly.
        float x = canvas.getWidth() / 2;
        // ascent is negative and descent positive, so subtracting their average moves the baseline
        // down until the glyphs sit centred. With ascent -30 and descent 8 the average is -11, and
        // the baseline lands 11 pixels below the centre.
        float y = (canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2);

        // A null or empty text draws only the two discs.
        if (!TextUtils.isEmpty(text)) {
            canvas.drawText(text, x, y, paint);
        }
        return bitmap;
    }

    /**
     * Fields not set stay at 0 or null. Because of this, a build without setRadius gives a
     * MarkerData whose renderIcon fails.
     */
    public static final class Builder {
        double latitude;
        double longitude;
        int radius;
        int innerRadius;
        int outerColor;
        int innerColor;
        String text;
        int textColor;
        int textSize;

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setOuterColor(int outerColor) {
            this.outerColor = outerColor;
            return this;
        }

        public Builder setInnerColor(int innerColor) {
            this.innerColor = innerColor;
            return this;
        }

        public Builder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public Builder setInnerRadius(int innerRadius) {
            this.innerRadius = innerRadius;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        /**
         * The values are copied into a new object, so the builder can be changed and built again
         * without affecting earlier results.
         */
        public MarkerData build() {
            MarkerData markerData = new MarkerData();
            markerData.latitude = this.latitude;
            markerData.longitude = this.longitude;
            markerData.innerRadius = this.innerRadius;
            markerData.radius = this.radius;
            markerData.innerColor = this.innerColor;
            markerData.outerColor = this.outerColor;
            markerData.text = this.text;
            markerData.textColor = this.textColor;
            markerData.textSize = this.textSize;
            return markerData;
        }
    }
}
