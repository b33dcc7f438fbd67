package speech.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.torsazo.wear.util.ImageUtils;

/**
 * A watch-face preview as the round watch shows it: the centred circle of the image.
 */
public class PreviewTransformation extends BitmapTransformation {

    public PreviewTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return ImageUtils.toRoundBitmap(toTransform);
    }

    @Override
    public String getId() {
        return "PreviewTransformation";
    }
}
