package speech.sdk;

import android.text.TextUtils;

import com.torsazo.fitness.core.data.pojo.SportDataType;
import com.torsazo.fitness.core.data.pojo.SportType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A sport record, keyed by its id (the RECORD table's HASH). -1 marks a value the record does not
 * have. Times are in ms; distance in m.
 */
public class SportRecordModel {

    /** Newest first; records with the same id are the same entry. */
    public static final Comparator<SportRecordModel> COMPARATOR = (lhs, rhs) -> {
        if (TextUtils.equals(lhs.id, rhs.id)) {
            return 0;
        }
        int byStart = Long.compare(rhs.startTime, lhs.startTime);
        return byStart != 0 ? byStart : String.valueOf(lhs.id).compareTo(String.valueOf(rhs.id));
    };

    public String id;
    public String accountId;
    public SportType type = SportType.Unknown;
    public SportDataType targetType;
    public float targetValue = -1f;
    public long startTime = -1;
    public long endTime = -1;
    public long time = -1;
    public int distance = -1;
    public float calorie = -1f;
    public int heart = -1;
    public int step = -1;
    public float swimTrips = -1f;
    public int swimStroke = -1;
    public int swimPoolLength = -1;
    public final List<String> groups = new ArrayList<>();

    public SportRecordModel(String id) {
        this.id = id;
    }

    /** The stored form of the groups: comma separated. */
    public static List<String> toGroupList(String groups) {
        if (TextUtils.isEmpty(groups)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(groups.split(",")));
    }

    public static String fromGroupList(List<String> groups) {
        return groups == null || groups.isEmpty() ? null : TextUtils.join(",", groups);
    }

    /**
     * How much of the target was reached, in percent; -1 without a target.
     */
    public float getPercentCompletion() {
        if (targetType == null || targetValue <= 0f) {
            return -1f;
        }
        float value;
        switch (targetType) {
            case Distance:
                value = distance;
                break;
            case Duration:
                value = time;
                break;
            case Calorie:
                value = calorie;
                break;
            default:
                return -1f;
        }
        return value < 0f ? 0f : value * 100f / targetValue;
    }
}
