// Stand-in for Google Play services' com.google.android.gms.fitness.request.SessionInsertRequest
// (not served).
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionInsertRequest {
    private Session session;
    private final List<DataSet> dataSets = new ArrayList<>();

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public static class Builder {
        private final SessionInsertRequest request = new SessionInsertRequest();

        public Builder setSession(Session session) {
            request.session = session;
            return this;
        }

        /**
         * The same data source may be added twice, and nothing compares the points' times with the
         * session. Play services throws IllegalArgumentException in those cases.
         */
        public Builder addDataSet(DataSet dataSet) {
            request.dataSets.add(dataSet);
            return this;
        }

        public SessionInsertRequest build() {
            if (request.session == null) {
                throw new IllegalStateException("Must specify a valid session");
            }
            return request;
        }
    }
}
