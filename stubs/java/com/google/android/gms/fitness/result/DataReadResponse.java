// Stand-in for Google Play services' com.google.android.gms.fitness.result.DataReadResponse
// (not served).
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;

import java.util.List;

public class DataReadResponse {
    private final List<DataSet> dataSets;

    public DataReadResponse(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public DataSet getDataSet(DataSource dataSource) {
        for (DataSet dataSet : dataSets) {
            if (dataSet.getDataSource().equals(dataSource)) {
                return dataSet;
            }
        }
        throw new IllegalArgumentException("Attempting to read data for " + dataSource + ", which was not requested");
    }

    /**
     * Every call reports status code 0 (success), whatever was read.
     */
    public Status getStatus() {
        return new Status(0, "SUCCESS");
    }
}
