/*
 * Makes named threads that run at an Android priority. Each thread wraps the given Runnable so
 * that it sets its priority before running it.
 */
package speech.sdk;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "name-1", "name-2"… that run at the given Android thread priority
 * (android.os.Process.THREAD_PRIORITY_*).
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final int priority;
    /**
     * The counter starts at 0, so the first thread is "name-1". Being atomic, it gives distinct
     * numbers even when newThread is called from several threads.
     */
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // The priority is set inside the new thread, because
                // Process.setThreadPriority(int) applies to the thread that calls it.
                Process.setThreadPriority(priority);
                runnable.run();
            }
        }, name + "-" + count.incrementAndGet());
    }
}
