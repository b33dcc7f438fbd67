/*
 * Declares the onebox search entry point: search takes a connected client and a request and
 * returns a pending result whose value carries a semantic string and a JSON data array.
 */
package speech.sdk;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.search.OneboxRequest;

import org.json.JSONArray;

public interface OneboxApi {

    public static interface OneboxResult extends Result {

        String getSemantic();

        JSONArray getData();
    }

    PendingResult<OneboxResult> search(TorsazoApiClient gsaClient, OneboxRequest request);
}
