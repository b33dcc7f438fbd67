/*
 * An initialization hook for the map library that does no work.
 */
package speech.sdk;

import android.content.Context;

public class MapSdkInitializer {
    public static void initialize(Context context) {
        // Nothing to initialize.
    }
}
