/*
 * Hands the data share page its series by passing each getter straight to the SportDetailViewModel
 * stream for the same sport id. It keeps no state of its own.
 */
package speech.sdk;

import java.util.List;

/**
 * The data share page's model: the record's summary and series, under the page's names.
 */
public class SportShareDataPresenter extends SportDetailViewModel {

    public SportShareDataPresenter(String sportId) {
        super(sportId);
    }

    public Observable2<List<LevelSample>> getHeartRates() {
        return getHeartRateSamples();
    }

    public Observable2<SportRecordModel> getSummary() {
        return getRecord();
    }

    public Observable2<List<DistanceSample>> getStrides() {
        return getStrideSamples();
    }

    /**
     * Stride frequency is served from the pace samples, and getPaces below serves the segments, so
     * the page's names differ from its sources' names.
     */
    public Observable2<List<PaceSample>> getStrideFrequencies() {
        return getPaceSamples();
    }

    public Observable2<List<Segment>> getPaces() {
        return getSegments();
    }

    public Observable2<List<TimedRawSample>> getSpeeds() {
        return getSpeedSamples();
    }

    public Observable2<List<PathPoint>> getRoute() {
        return getPathPoints();
    }
}
