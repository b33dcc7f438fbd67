// Stand-in for Google Play services' com.google.android.gms.fitness.request.DataReadRequest (not
// served). Simplified: getDataTypes also names the types of the sources read.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataReadRequest {
    private final List<DataSource> dataSources = new ArrayList<>();
    private long startMillis;
    private long endMillis;
    private int limit;

    public List<DataSource> getDataSources() {
        return dataSources;
    }

    public List<DataType> getDataTypes() {
        List<DataType> types = new ArrayList<>();
        for (DataSource source : dataSources) {
            types.add(source.getDataType());
        }
        return types;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public int getLimit() {
        return limit;
    }

    public static class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder read(DataSource dataSource) {
            request.dataSources.add(dataSource);
            return this;
        }

        public Builder setLimit(int limit) {
            request.limit = limit;
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            request.startMillis = timeUnit.toMillis(start);
            request.endMillis = timeUnit.toMillis(end);
            return this;
        }

        /**
         * Nothing is checked here: a request with no time range still builds, with times 0, and
         * the limit defaults to 0. Play services rejects a missing time range.
         */
        public DataReadRequest build() {
            return request;
        }
    }
}
