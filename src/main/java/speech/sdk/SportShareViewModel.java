package speech.sdk;

import java.util.List;

/**
 * The route share page's model: the record (getSportInfo) and its route (getHeartRates, the name
 * the page reads it under).
 */
public class SportShareViewModel extends SportDetailViewModel {

    public SportShareViewModel(String sportId) {
        super(sportId);
    }

    public Observable2<SportRecordModel> getSportInfo() {
        return getRecord();
    }

    public Observable2<List<PathPoint>> getHeartRates() {
        return getPathPoints();
    }
}
