// Stand-in for Google Play services' com.google.android.gms.fitness.request.DataDeleteRequest
// (not served).
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataDeleteRequest {
    private final List<DataSource> dataSources = new ArrayList<>();
    private long startMillis;
    private long endMillis;

    public List<DataSource> getDataSources() {
        return dataSources;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {
        private final DataDeleteRequest request = new DataDeleteRequest();

        public Builder setTimeInterval(long start, long end, TimeUnit timeUnit) {
            request.startMillis = timeUnit.toMillis(start);
            request.endMillis = timeUnit.toMillis(end);
            return this;
        }

        public Builder addDataSource(DataSource dataSource) {
            request.dataSources.add(dataSource);
            return this;
        }

        /**
         * Nothing is checked here: a request with no time interval or no data source still builds.
         * Play services throws IllegalStateException in those cases.
         */
        public DataDeleteRequest build() {
            return request;
        }
    }
}
