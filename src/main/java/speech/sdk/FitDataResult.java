/*
 * Wraps the response of a finished history read that FitHistoryApi.readData builds, passing the
 * data-set lookup and status through.
 */
package speech.sdk;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.result.DataReadResponse;

/**
 * The answer of a Google Fit history read.
 */
public class FitDataResult {
    private final DataReadResponse response;

    /**
     * Package-private, so only this package creates it from a response.
     */
    FitDataResult(DataReadResponse response) {
        this.response = response;
    }

    public DataSet getDataSet(DataSource dataSource) {
        return response.getDataSet(dataSource);
    }

    public Status getStatus() {
        return response.getStatus();
    }
}
