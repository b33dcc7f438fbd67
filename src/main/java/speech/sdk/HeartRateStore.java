package speech.sdk;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.torsazo.health.companion.provider.Recorder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The heart rates the watch sends, in the heart_rate table of the health database: one row per
 * sample, its time in seconds.
 */
public class HeartRateStore {

    /** Samples from start (inclusive) to end (exclusive), in milliseconds, oldest first. */
    public List<HeartRateSample> query(long start, long end) {
        List<HeartRateEntity> list = QueryBuilder.select().from(HeartRateEntity.class)
                .where(HeartRateTable.timeColumn.greaterThanOrEq((int) TimeUnit.MILLISECONDS.toSeconds(start)))
                .and(HeartRateTable.timeColumn.lessThan((int) TimeUnit.MILLISECONDS.toSeconds(end)))
                .orderBy(HeartRateTable.timeColumn, true).queryList();
        List<HeartRateSample> result = new ArrayList<>(list.size());
        for (HeartRateEntity entity : list) {
            result.add(new HeartRateSample(TimeUnit.SECONDS.toMillis(entity.time), entity.heartRate));
        }
        return result;
    }

    /** Keeps the samples with a rate above zero; a sample whose time is stored already replaces it. */
    public void save(List<Recorder.Item> items) {
        if (items == null) {
            return;
        }
        BaseDao dao = FlowManager.getModelAdapter(HeartRateEntity.class);
        for (Recorder.Item item : items) {
            if (item.time <= 0 || item.value <= 0) {
                continue;
            }
            HeartRateEntity entity = QueryBuilder.select().from(HeartRateEntity.class)
                    .where(HeartRateTable.timeColumn.eq(item.time)).querySingle();
            if (entity == null) {
                entity = new HeartRateEntity();
                entity.time = item.time;
            }
            entity.heartRate = item.value;
            dao.save(entity);
        }
    }
}
