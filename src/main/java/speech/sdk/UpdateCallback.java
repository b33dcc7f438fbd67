/*
 * Receives the status code and parsed response from UpdateChecker's manual update check.
 */
package speech.sdk;

import com.torsazo.companion.ota.UpdateResponse;

public interface UpdateCallback {
    void onUpdateStatus(int status, UpdateResponse updateResponse);
}
