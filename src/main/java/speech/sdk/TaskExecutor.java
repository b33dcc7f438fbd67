package speech.sdk;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The wearable service's worker pool, on which the calls of the API run.
 */
public class TaskExecutor {
    public final ThreadPoolExecutor pool;

    public TaskExecutor(int corePoolSize, int maxPoolSize, TimeUnit unit) {
        pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, unit, new LinkedBlockingQueue<Runnable>());
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
