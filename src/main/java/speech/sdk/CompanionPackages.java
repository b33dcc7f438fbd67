/*
 * Reports whether a package name is one of three fixed companion app names; a null name matches
 * none.
 */
package speech.sdk;

/**
 * Related companion apps.
 */
public class CompanionPackages {
    
    public static boolean isCompanionApp(String packageName) {
        return "com.torsazo.companion".equals(packageName)
                || "com.torsazo.companion.global".equals(packageName)
                || "com.torsazo.baiding".equals(packageName);
    }
}
