package speech.sdk;

import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits on the calling thread for a FitTask; a failed task throws ExecutionException.
 */
public class FitTasks {
    public static <T> T await(FitTask<T> fitTask) throws ExecutionException, InterruptedException {
        return Tasks.await(fitTask.task);
    }

    public static <T> T awaitFor(FitTask<T> fitTask, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        return Tasks.await(fitTask.task, timeout, unit);
    }
}
