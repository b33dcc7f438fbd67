package speech.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.torsazo.wear.util.ImageUtils;

/**
 * An account avatar as the profile pages show it: the centred circle of the picture.
 */
public class AvatarTransformation extends BitmapTransformation {

    public AvatarTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return ImageUtils.toRoundBitmap(toTransform);
    }

    @Override
    public String getId() {
        return "AvatarTransformation";
    }
}
