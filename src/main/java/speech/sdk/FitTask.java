package speech.sdk;

import com.google.android.gms.tasks.Task;

/**
 * A Google Fit or Google sign-in call in progress; FitTasks waits for its result.
 */
public class FitTask<T> {
    final Task<T> task;

    FitTask(Task<T> task) {
        this.task = task;
    }

    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    public Exception getException() {
        return task.getException();
    }
}
