package speech.sdk;

import com.torsazo.wear.battery.nano.WearBatteryStatsProtos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One row of the battery usage list: what used the battery and its share, in percent. */
public class BatteryUsageInfo {

    public String name;
    public String packageName;
    public double percent;

    /**
     * The watch's usage entries by type (0 software, 1 hardware, the pager's positions), each
     * group from the largest share down. Null when there are no stats.
     */
    public static Map<Integer, List<BatteryUsageInfo>> toGroups(WearBatteryStatsProtos.WearBatteryStats stats) {
        if (stats == null) {
            return null;
        }
        Map<Integer, List<BatteryUsageInfo>> groups = new HashMap<>();
        for (WearBatteryStatsProtos.AppUsage usage : stats.appUsage) {
            BatteryUsageInfo info = new BatteryUsageInfo();
            info.name = usage.name;
            info.packageName = usage.packageName;
            info.percent = usage.percent;
            List<BatteryUsageInfo> group = groups.get(usage.type);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(usage.type, group);
            }
            group.add(info);
        }
        for (List<BatteryUsageInfo> group : groups.values()) {
            Collections.sort(group, new Comparator<BatteryUsageInfo>() {
                @Override
                public int compare(BatteryUsageInfo a, BatteryUsageInfo b) {
                    return Double.compare(b.percent, a.percent);
                }
            });
        }
        return groups;
    }
}
