package speech.sdk;

/**
 * Runtime permission checks, under the name the main screen uses: the same as PermissionUtils
 * (hasPermissions(context, permissions) is true when every one is granted).
 */
public class PermissionChecker extends PermissionUtils {
}
