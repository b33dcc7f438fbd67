/*
 * Builds and parses the content URIs of the app's own quick-message provider, whose authority is
 * the package name plus ".sms".
 */
package speech.sdk;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

public class SmsProvider {

    /**
     * Computed when the class loads, so AppContext must already return an instance by the first
     * access to SmsProvider.
     */
    public static final String AUTHORITY = AppContext.getInstance().getPackageName() + ".sms";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    public static class QuickMessages implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("quickmessages")
                .build();
        public static final Uri UPDATE_ORDER_URI = BASE_URI.buildUpon().appendPath("quickmessages")
                .appendPath("updateorder").build();


        public static Uri buildItemUri(String _id) {
            return CONTENT_URI.buildUpon().appendPath(_id).build();
        }

        /**
         * Returns the last path segment, e.g. "42" from .../quickmessages/42. It works the same
         * for item URIs and update-order URIs; a URI with no path segments throws.
         */
        public static String getIdFromUri(Uri uri) {
            final List<String> pathSegments = uri.getPathSegments();
            return pathSegments.get(pathSegments.size() - 1);
        }

        /**
         * Yields .../quickmessages/updateorder/<messageId>.
         */
        public static Uri buildUpdateOrderUri(final String messageId) {
            return UPDATE_ORDER_URI.buildUpon().appendPath(messageId).build();
        }

    }
}
