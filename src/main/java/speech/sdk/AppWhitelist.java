/*
 * Decides whether two app identities may be treated as the same party. Fixed sets of system
 * package names and signature digests are filled once at class load. An app counts as a system app
 * only when both its package and its digest appear in those sets. matchesAppKey lets any two
 * system apps pass outright. Otherwise it needs equal package names, or two listed packages, and
 * equal signatures.
 */
package speech.sdk;

import java.util.HashSet;
import java.util.Set;

public class AppWhitelist {
    /**
     * Filled only in the static initializer; no method here changes it.
     */
    private static final Set<String> SYSTEM_PACKAGES = new HashSet<>();
    /**
     * Matching is exact string equality against AppKey.signature, so entries must be written in
     * the same text form as those values.
     */
    private static final Set<String> SIGNATURE_DIGESTS = new HashSet<>();

    static {
        SYSTEM_PACKAGES.add("com.torsazo.companion");
        SYSTEM_PACKAGES.add("com.torsazo.companion.global");
        SYSTEM_PACKAGES.add("com.torsazo.baiding");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.home");
        SYSTEM_PACKAGES.add("com.torsazo.android");

        SYSTEM_PACKAGES.add("com.torsazo.ticwear.timer");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.alarm");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.stopwatch");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.watchface");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.calendar");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.systemupdate");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.psplay");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.player");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.settings");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.setup");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.recorder");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.dialer");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.filetransfer");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.locationservice");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.pay");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.health");

        SYSTEM_PACKAGES.add("com.torsazo.fitness");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.appstore");
        SYSTEM_PACKAGES.add("com.torsazo.ticwear.watchface.market");

        SYSTEM_PACKAGES.add("com.torsazo.ticwear.lpa");

        SIGNATURE_DIGESTS.add("06cac910fdbd67398c0bb8e297ef679dea589f61");
        SIGNATURE_DIGESTS.add("e8c5e2f5fabebe5670eaa4593fcfa645deb6af0d");
    }

    /**
     * Two listed packages always pair, even when they differ. For example, two different listed
     * names give true, while "a.b" with "a.c" gives false. Otherwise only an exact name match
     * counts.
     */
    public static boolean isTrustedPair(String pkg1, String pkg2) {
        if (isSystemPackage(pkg1) && isSystemPackage(pkg2)) {
            return true;
        }

        if (pkg1.equals(pkg2)) {
            return true;
        }

        return false;
    }

    /**
     * Two system apps pass without their signatures being compared to each other, so apps signed
     * with different listed digests still match. Otherwise the package check must hold and both
     * signatures must be equal. A failed signature comparison is logged before false is returned.
     */
    public static boolean matchesAppKey(AppKey appKey, AppKey appKey2) {
        if (isSystemApp(appKey) && isSystemApp(appKey2)) {
            return true;
        }

        if (!isTrustedPair(appKey.packageName, appKey2.packageName)) {
            return false;
        }
        boolean match = appKey.signature != null && appKey2.signature != null && appKey.signature.equals(appKey2.signature);

        if (!match) {
            AppLog.warn("AppKeyRegister",
                    "signature mismatch for package " + appKey.packageName);
        }
        return match;
    }

    /**
     * Both tests are needed: a listed package signed with an unlisted digest is not a system app.
     */
    public static boolean isSystemApp(AppKey appKey) {
        if (SYSTEM_PACKAGES.contains(appKey.packageName)
                && SIGNATURE_DIGESTS.contains(appKey.signature)) {
            AppLog.debug("SystemAppInfo", "Package: " + appKey.packageName
                    + ", Signature: " + appKey.signature);
            return true;
        }
        return false;
    }

    public static boolean isSystemPackage(String pkg) {
        return SYSTEM_PACKAGES.contains(pkg);
    }
}
