/*
 * Adapts an optional FitDataResult to FitReadResult. With no data, getDataSet returns a new empty
 * set for the requested source, and the status reports failure, a null message and code 0. With
 * data, both forward to it.
 */
package speech.sdk;

import android.support.annotation.Nullable;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;

class FitReadResultImpl implements FitReadResult {
    /**
     * Package-visible so HistoryClientImpl can treat a result whose data is null as a cache miss.
     */
    @Nullable
    FitDataResult data;

    private FitStatus status = null;

    public void setData(@Nullable FitDataResult data) {
        this.data = data;
    }

    @Override
    public DataSet getDataSet(DataSource dataSource) {
        if (data == null) {
            return DataSet.create(dataSource);
        } else {
            return data.getDataSet(dataSource);
        }
    }

    @Override
    public FitStatus getStatus() {
        if (status != null) {
            return status;
        }

        // The status object is built once but reads data on each call, so a later setData changes
        // what an already returned status reports.
        status = new FitStatus() {
            @Override
            public boolean isSuccess() {
                return data != null && data.getStatus().isSuccess();
            }

            @Override
            public String getErrorMsg() {
                if (data != null) {
                    return data.getStatus().getStatusMessage();
                }
                return null;
            }

            @Override
            public int getCode() {
                if (data != null) {
                    return data.getStatus().getStatusCode();
                }
                return 0;
            }
        };
        return status;

    }
}
