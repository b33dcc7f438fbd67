package speech.sdk;

/**
 * The share pages' host model: the record's route decides whether the route page is offered.
 */
public class SportSharePresenter extends SportDetailViewModel {

    public SportSharePresenter(String sportId) {
        super(sportId);
    }

    public Observable2<java.util.List<PathPoint>> getRoute() {
        return getPathPoints();
    }
}
