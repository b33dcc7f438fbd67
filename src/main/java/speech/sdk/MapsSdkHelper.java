/*
 * A public entry point that passes map library setup on to MapSdkInitializer.
 */
package speech.sdk;

import android.content.Context;

public class MapsSdkHelper {
    public static void initialize(Context context) {
        MapSdkInitializer.initialize(context);
    }
}
