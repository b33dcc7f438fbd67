/*
 * Prefixes a path with the package-manager feature path, computed once when the class loads.
 */
package speech.sdk;

import com.torsazo.wear.util.WearPathUtils;

public class PackagePathUtil {
    private static final String PATH_PREFIX = WearPathUtils.pathWithFeature(
            "package_manager", "/package/");

    public static String withPath(String path) {
        return PATH_PREFIX + path;
    }
}
