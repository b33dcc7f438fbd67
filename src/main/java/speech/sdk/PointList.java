package speech.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The points of one sport session, in the order they were added. When a session arrives in pieces
 * its first point may repeat one already stored, so it is merged by time; the rest are inserted.
 */
public class PointList {
    private final List<SportPoint> points;

    public PointList() {
        this.points = new ArrayList<>();
    }

    public PointList(List<SportPoint> points) {
        this.points = new ArrayList<>(points);
    }

    public void addPoint(SportPoint point) {
        points.add(point);
    }

    public List<SportPoint> getPoints() {
        return points;
    }

    public int size() {
        return points.size();
    }

    public List<SportPoint> getPointsToMerge() {
        return points.isEmpty() ? Collections.<SportPoint>emptyList() : points.subList(0, 1);
    }

    public List<SportPoint> getPointsToInsert() {
        return points.isEmpty() ? Collections.<SportPoint>emptyList() : points.subList(1, points.size());
    }
}
