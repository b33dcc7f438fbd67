// Stand-in for Google Play services' com.google.android.gms.fitness.HistoryClient
// (play-services-fitness, not served): Fit's history kept in memory. Inserted points are kept;
// a read answers the kept points of each requested source that lie in the time range (the latest
// `limit` ones when a limit is set); a delete removes them.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    private static final List<DataPoint> points = new ArrayList<>();

    public Task<Void> insertData(DataSet dataSet) {
        synchronized (points) {
            points.addAll(dataSet.getDataPoints());
        }
        return Tasks.forResult(null);
    }

    /**
     * Reads by the request's data sources only; data-type and aggregate reads, which the real
     * client answers, get no data sets here.
     */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        List<DataSet> dataSets = new ArrayList<>();
        for (DataSource source : request.getDataSources()) {
            List<DataPoint> found = find(source, request.getStartTime(TimeUnit.MILLISECONDS), request.getEndTime(TimeUnit.MILLISECONDS));
            found.sort(Comparator.comparingLong(p -> p.getEndTime(TimeUnit.MILLISECONDS)));
            int limit = request.getLimit();
            DataSet dataSet = DataSet.create(source);
            for (DataPoint point : limit > 0 && found.size() > limit ? found.subList(found.size() - limit, found.size()) : found) {
                dataSet.add(point);
            }
            dataSets.add(dataSet);
        }
        return Tasks.forResult(new DataReadResponse(dataSets));
    }

    /**
     * Deletes by the request's sources only; a delete by data type, which Fit supports, removes
     * nothing here.
     */
    public Task<Void> deleteData(DataDeleteRequest request) {
        for (DataSource source : request.getDataSources()) {
            List<DataPoint> found = find(source, request.getStartTime(TimeUnit.MILLISECONDS), request.getEndTime(TimeUnit.MILLISECONDS));
            synchronized (points) {
                points.removeAll(found);
            }
        }
        return Tasks.forResult(null);
    }

    private static List<DataPoint> find(DataSource source, long start, long end) {
        List<DataPoint> found = new ArrayList<>();
        synchronized (points) {
            for (DataPoint point : points) {
                long time = point.getTimestamp(TimeUnit.MILLISECONDS);
                if (point.getDataSource().equals(source) && time >= start && time <= end) {
                    found.add(point);
                }
            }
        }
        return found;
    }
}
