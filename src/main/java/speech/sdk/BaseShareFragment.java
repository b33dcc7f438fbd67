package speech.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * A page of the share pager: it gives the picture to share, by default a drawing of its whole
 * view. Pages override captureBitmap or shareImage.
 */
public abstract class BaseShareFragment extends BaseFragment2 {

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    public interface ShareCallback {
        void onShare(Bitmap bitmap);
    }

    protected View findView(View parent, int id) {
        return parent.findViewById(id);
    }

    public void captureBitmap(final BitmapCallback callback) {
        shareImage(new ShareCallback() {
            @Override
            public void onShare(Bitmap bitmap) {
                callback.onBitmap(bitmap);
            }
        });
    }

    public void shareImage(@NonNull ShareCallback callback) {
        View view = getView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onShare(bitmap);
    }
}
