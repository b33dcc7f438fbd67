package speech.sdk;

import com.torsazo.fitness.core.data.pojo.SportDataType;
import com.torsazo.fitness.core.data.pojo.SportType;

/**
 * Stored and wire codes of the sport enums: a code is the enum's position; an unknown code gives
 * SportType.Unknown, or no target.
 */
public class Converter {

    public static SportType toSportType(int code) {
        SportType[] types = SportType.values();
        return code >= 0 && code < types.length ? types[code] : SportType.Unknown;
    }

    public static int fromSportType(SportType type) {
        return type == null ? SportType.Unknown.ordinal() : type.ordinal();
    }

    public static SportDataType toTargetType(Integer code) {
        SportDataType[] types = SportDataType.values();
        return code != null && code >= 0 && code < types.length ? types[code] : null;
    }

    public static Integer fromTargetType(SportDataType type) {
        return type == null ? null : type.ordinal();
    }

    /** Sports recorded with a route (GPS points). */
    public static boolean supportsPath(SportType type) {
        return type == SportType.OutdoorRunning || type == SportType.OutdoorWalk
                || type == SportType.OutdoorBike || type == SportType.BandRunning;
    }

    /** The share grid's group of a sport (SportCalculator): 0 route, 1 ride, 2 swim, 3 other. */
    public static int toIndex(SportType type) {
        switch (type) {
            case OutdoorRunning:
            case OutdoorWalk:
            case BandRunning:
            case BandAutoWalking:
            case AutoRunning:
            case AutoWalking:
                return 0;
            case OutdoorBike:
            case AutoCycling:
                return 1;
            case Swimming:
                return 2;
            default:
                return 3;
        }
    }
}
