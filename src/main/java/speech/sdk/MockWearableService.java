/*
 * Runs the wearable service with its storage redirected before the parent's onCreate.
 */
package speech.sdk;

import com.torsazo.android.wearable.WearableService;

public class MockWearableService extends WearableService {
    @Override
    public void onCreate() {
        DirectoryRedirector.redirectStorage("com.torsazo.test.mobile", this);
        super.onCreate();
    }
}
