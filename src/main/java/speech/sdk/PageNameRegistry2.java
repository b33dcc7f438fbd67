/*
 * Static map from page classes to log page names. Callers register pairs with addPageNames and
 * look them up with getPageName, which throws for a class that has not been registered.
 */
package speech.sdk;

import java.util.HashMap;
import java.util.Map;

public class PageNameRegistry2 {
    private static final Map<Class<?>, String> pageNames = new HashMap<>();

    public static void addPageNames(Map<Class<?>, String> pageNames) {
        // A later registration overwrites the earlier name for the same class.
        PageNameRegistry2.pageNames.putAll(pageNames);
    }

    public static boolean hasPageName(Class<?> clazz) {
        return pageNames.containsKey(clazz);
    }

    public static String getPageName(Class<?> clazz) {
        if (!hasPageName(clazz)) {
            throw new IllegalArgumentException(
                    "Page not has a mapped name, add it to LogTrackInfo.PAGE_NAMES");
        }

        return pageNames.get(clazz);
    }
}
