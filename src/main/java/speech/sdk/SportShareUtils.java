/*
 * Stateless helpers for the sport share screens: sport-type predicates, header and bottom-area
 * binding, the gradient background, duration text and a swim percentage.
 */
package speech.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.fitness.core.data.pojo.SportType;

import java.util.List;

/**
 * SportShareUtils
 */
public class SportShareUtils {

    /**
     * Null is never shareable; otherwise Converter.supportsPath decides.
     */
    public static boolean isShareable(SportType sportType) {
        return sportType != null && Converter.supportsPath(sportType);
    }

    /**
     * Every non-null type except Unknown, Swimming, OutdoorBike and FreeWorkout counts as a route
     * sport.
     */
    public static boolean isRouteSport(SportType sportType) {
        return sportType != null && sportType != SportType.Unknown && sportType != SportType.Swimming
                && sportType != SportType.OutdoorBike && sportType != SportType.FreeWorkout;
    }

    public static boolean isBandSport(SportType sportType) {
        return sportType != null && (sportType == SportType.BandAutoWalking
                || sportType == SportType.BandRunning);
    }

    public static boolean isEmpty(List list) {
        return list == null || list.size() == 0;
    }

    /**
     * Rounds a non-negative value up to the next multiple of 3 and divides, a ceiling of value /
     * 3: 7 becomes 9 / 3 = 3, 6 gives 2, 0 gives 0.
     */
    public static int ceilDivideBy3(int value) {
        return (value % 3 != 0 ? (value + (3 - (value % 3))) : value) / 3;
    }

    /**
     * sportType must be non-null and have an entry in SportTypeConfig; auto sports also get a flag
     * icon with 10 px padding.
     */
    public static void bindHeader(Context context, TextView sportTypeName, TextView sportDuration,
                                  SportType sportType, SportRecordModel record) {
        sportTypeName.setText(context.getResources().getString(SportTypeConfig
                .getInstance().getEntries().get(sportType).nameRes));
        if (sportType.isAutoSport()) {
            sportTypeName.setCompoundDrawablePadding(10);
            sportTypeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_auto, 0, 0, 0);
        }
        sportDuration.setText(formatDuration(context, record));
    }

    /**
     * The start shows month, day and time and the end only the time, both in 24-hour form, filled
     * into a string resource.
     */
    public static String formatDuration(Context context, SportRecordModel record) {
        String start = DateFormat.format("MM-dd HH:mm", record.startTime).toString();
        String end = DateFormat.format("HH:mm", record.endTime).toString();
        String duration = context.getString(R.string.health_sport_detail_duration,
                start, end);
        return duration;
    }

    /**
     * isFirst and showFlag both write the same source view, so when both are true the sleep text
     * wins; showLogo picks the band images over the watch ones, and the QR code depends on the
     * region.
     */
    public static void bindSourceAndDevice(View shareBottomArea, boolean isFirst, boolean
            showFlag, boolean
                                                   showLogo) {
        if (isFirst) {
            TextView firstTv = (TextView) shareBottomArea.findViewById(R.id.share_data_source);
            firstTv.setText(R.string.health_share_source_sport);
        }
        if (showFlag) {
            TextView secondTv = (TextView) shareBottomArea.findViewById(R.id.share_data_source);
            secondTv.setText(R.string.health_share_source_sleep);
        }

        ImageView shareBottomIv = (ImageView) shareBottomArea.findViewById(R.id.share_bottom_bg);
        shareBottomIv.setImageResource(R.drawable.health_share_bg);
        if (showLogo) {
            ImageView deviceType = (ImageView) shareBottomArea.findViewById(R.id.device_type);
            deviceType.setImageResource(R.drawable.health_share_ticband);
        } else {
            ImageView deviceType = (ImageView) shareBottomArea.findViewById(R.id.device_type);
            deviceType.setImageResource(R.drawable.health_share_ticwatch);
        }
        ImageView deviceTypeName = (ImageView) shareBottomArea.findViewById(R.id.device_type_name);
        deviceTypeName.setImageResource(showLogo ? R.drawable.health_ic_ticband_brand : R
                .drawable.health_ic_ticwatch_brand);
        ImageView qrCode = (ImageView) shareBottomArea.findViewById(R.id.qr_code);
        qrCode.setImageResource(RegionUtils.isOversea() ? R.drawable.health_share_qr_code_oversea
                : R.drawable.health_share_qr_code);
    }

    /**
     * Top-to-bottom gradient from a sport-specific start color through a shared end color to
     * black, drawn at alpha 120 of 255; types not listed keep the running color. sportType must
     * not be null, since the switch reads it.
     */
    public static Drawable createBackground(Context context, SportType sportType) {
        int startColor = R.color.health_sport_share_run_bg;
        int endColor = R.color.health_sport_share_end_bg;
        int solidColor = Color.BLACK;
        switch (sportType) {
            case BandRunning:
            case BandAutoWalking:
                startColor = R.color.health_sport_share_auto_bg;
                break;
            case OutdoorWalk:
                startColor = R.color.health_sport_share_walk_bg;
                break;
            case OutdoorBike:
                startColor = R.color.health_sport_share_ride_bg;
                break;
            case FreeWorkout:
                startColor = R.color.health_sport_share_freework_bg;
                break;
            default:
                break;
        }
        final GradientDrawable draw = new GradientDrawable(GradientDrawable.Orientation
                .TOP_BOTTOM, new int[]{context.getResources().getColor(startColor), context
                .getResources().getColor(endColor), solidColor});
        draw.setAlpha(120);
        return draw;
    }

    /**
     * Sums every segment's pace and expresses it as a percentage of the last segment's distance,
     * e.g. paces 30 and 20 with a last distance of 200 give 100 * 50 / 200 = 25; a null or empty
     * list, or a sum that is not positive, returns 0.
     */
    public static float calcPercent(List<SwimSegment> data) {
        float sum = 0;
        if (data == null || data.size() == 0) {
            return sum;
        }
        int size = data.size();
        for (SwimSegment segment : data) {
            sum += segment.pace;
        }
        return sum > 0f ? 100 * sum / data.get(size - 1).distance : 0;
    }
}
