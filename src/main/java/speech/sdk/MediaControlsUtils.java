package speech.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.Rating;
import android.net.Uri;
import android.view.KeyEvent;

import com.torsazo.android.wearable.Asset;
import com.torsazo.wear.util.AssetUtil;

/**
 * Helpers of the media controls: the data items' URIs, the watch's commands as key codes, the
 * volume and pictures as the watch reads them.
 */
public class MediaControlsUtils {
    public static final Uri MEDIA_DATA_URI = wearUri("/mediacontrols/media_data");
    public static final Uri METADATA_URI = wearUri("/mediacontrols/media_metadata");
    public static final Uri ARTWORK_URI = wearUri("/mediacontrols/media_artwork");

    private static Uri wearUri(String path) {
        return new Uri.Builder().scheme("wear").path(path).build();
    }

    /**
     * The label of the package, or the package name when it is not installed.
     */
    public static String getAppName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    public static Asset toAsset(Bitmap bitmap) {
        return bitmap == null ? null : AssetUtil.createAssetFromBitmap(bitmap);
    }

    public static String transportFlagsToString(int transportFlags) {
        return "0x" + Integer.toHexString(transportFlags);
    }

    public static DataMap getVolumeData(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        DataMap volume = new DataMap();
        volume.putInt("volume_current", audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.putInt("volume_max", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        return volume;
    }

    /**
     * The media key of a watch command; KEYCODE_UNKNOWN for a command it does not know.
     */
    public static int commandFromString(String command) {
        switch (command) {
            case "play":
                return KeyEvent.KEYCODE_MEDIA_PLAY;
            case "pause":
                return KeyEvent.KEYCODE_MEDIA_PAUSE;
            case "play_pause":
                return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            case "next":
                return KeyEvent.KEYCODE_MEDIA_NEXT;
            case "previous":
                return KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            case "stop":
                return KeyEvent.KEYCODE_MEDIA_STOP;
            default:
                return KeyEvent.KEYCODE_UNKNOWN;
        }
    }

    /**
     * The watch's rating value in the client's rating style: heart or thumb up for a positive
     * value, stars and percent as the number; null for a style without ratings.
     */
    public static Rating toRating(int ratingStyle, int value) {
        switch (ratingStyle) {
            case Rating.RATING_HEART:
                return Rating.newHeartRating(value > 0);
            case Rating.RATING_THUMB_UP_DOWN:
                return Rating.newThumbRating(value > 0);
            case Rating.RATING_3_STARS:
            case Rating.RATING_4_STARS:
            case Rating.RATING_5_STARS:
                return Rating.newStarRating(ratingStyle, value);
            case Rating.RATING_PERCENTAGE:
                return Rating.newPercentageRating(value);
            default:
                return null;
        }
    }

    static void adjustMusicVolume(Context context, int value) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                value > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
    }
}
