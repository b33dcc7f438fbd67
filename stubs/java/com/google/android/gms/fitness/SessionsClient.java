// Stand-in for Google Play services' com.google.android.gms.fitness.SessionsClient
// (play-services-fitness, not served): a session's data sets go into the history stand-in.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SessionsClient {
    public Task<Void> insertSession(SessionInsertRequest request) {
        for (DataSet dataSet : request.getDataSets()) {
            new HistoryClient().insertData(dataSet);
        }
        return Tasks.forResult(null);
    }
}
