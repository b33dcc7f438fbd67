/*
 * Picks the media key implementation by platform level at construction and forwards every call to
 * it. Lollipop and later get the media-session handler, KitKat gets the remote-control handler,
 * and older versions get the legacy one. component is passed only to the two newer handlers.
 */
package speech.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

/**
 * Proxy for media key controller.
 */
public class MediaKeyHandlerProxy {

    private MediaKeyHandler handler;

    public MediaKeyHandlerProxy(Context context, PlaybackCallback listener,
                                @Nullable ComponentName component) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            handler = new MediaSessionKeyHandler(context, listener, component);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            handler = new RemoteControlKeyHandler(context, listener, component);

        } else {
            handler = new LegacyMediaKeyHandler(context, listener);
        }
    }

    public void adjustVolume(int value) {
        handler.adjustVolume(value);
    }

    public void sendKeyPress(int key) {
        handler.sendKeyPress(key);
    }

    public void setPlaybackState(int state) {
        handler.setPlaybackState(state);
    }
}
