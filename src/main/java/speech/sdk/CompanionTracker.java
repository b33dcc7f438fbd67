/*
 * Process-wide registry of analytics trackers, one per module ID. init builds it from an Analytics
 * instance by reflecting over the public String constants of LogConstants.Module. For each
 * constant it creates a CommonTrack builder factory tagged phone and a PageTracker on top of that
 * factory. getInstance hands out the singleton and throws until init has run; a second init
 * replaces the instance.
 */
package speech.sdk;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.torsazo.log.Analytics;
import com.torsazo.log.CommonTrack;
import com.torsazo.log.page.PageTracker;
import com.torsazo.wear.analytics.LogConstants;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class CompanionTracker {
    @SuppressLint("StaticFieldLeak")
    private static CompanionTracker instance;

    private final Map<String, ModuleTracker> trackers = new HashMap<>();

    public static CompanionTracker init(@NonNull Analytics analytics) {
        instance = new CompanionTracker(analytics);
        return instance;
    }

    public static CompanionTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "CompanionTracker is not initialized, call init when application start.");
        }

        return instance;
    }

    @SuppressWarnings("ConstantConditions")
    private CompanionTracker(@NonNull Analytics analytics) {
        // Each public field whose value is a String becomes a module ID. Other fields, and fields
        // that cannot be read, are skipped.
        for (Field field : LogConstants.Module.class.getFields()) {
            String moduleId;
            try {
                Object object = field.get(null);
                if (!(object instanceof String)) {
                    continue;
                }
                moduleId = (String) object;
            } catch (IllegalAccessException e) {
                continue;
            }

            ModuleTracker moduleTracker = new ModuleTracker();
            moduleTracker.builderFactory = CommonTrack.BuilderFactory.with(analytics, moduleId, "phone");
            // The page tracker shares the module's builder factory, so page events carry the same
            // module ID.
            moduleTracker.pageTracker = new PageTracker(moduleTracker.builderFactory);

            // Constants that share a value overwrite each other, leaving one tracker per distinct
            // ID.
            trackers.put(moduleId, moduleTracker);
        }
    }

    public CommonTrack.BuilderFactory getBuilderFactory(String moduleId) {
        return getModule(moduleId).builderFactory;
    }

    public PageTracker getPageTracker(String moduleId) {
        return getModule(moduleId).pageTracker;
    }

    @SuppressWarnings("ConstantConditions")
    @NonNull
    private ModuleTracker getModule(String moduleId) {
        // Although marked NonNull, this returns null for an ID that is not among the constants.
        // getBuilderFactory and getPageTracker then throw NullPointerException.
        return trackers.get(moduleId);
    }

    /**
     * Holder for one module's builder factory and page tracker; its private constructor means only
     * the enclosing class creates it.
     */
    static class ModuleTracker {
        private CommonTrack.BuilderFactory builderFactory;

        private PageTracker pageTracker;

        private ModuleTracker() {}
    }
}
