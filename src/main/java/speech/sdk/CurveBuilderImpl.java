package speech.sdk;

import com.torsazo.health.common.data.pojo.HeartRateLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a session's heart-rate points into a curve of samples, each with its zone for the user's
 * age. Points without a heart rate are left out.
 */
public class CurveBuilderImpl {
    private int age;

    public void setAge(int age) {
        this.age = age;
    }

    public List<LevelSample> build(List<SportPoint> points) {
        List<LevelSample> curve = new ArrayList<>(points.size());
        for (SportPoint p : points) {
            if (p.heart > 0) {
                curve.add(new LevelSample(p.time, p.heart, HeartRateLevel.levelOf(p.heart, age)));
            }
        }
        return curve;
    }
}
