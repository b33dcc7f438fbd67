package com.torsazo.harness;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Context.startService and stopService, and JobScheduler.enqueue, as they reach the system:
 * Robolectric only records them (and drops an enqueued job's work); here each one also waits, in
 * order, for the host (Host.settle) to run it on the app's service as Android does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceStarts extends ShadowContextImpl {
    /** A start, a stop or a job's work for a service, not yet run by the host. */
    static final class Request {
        final String kind;
        final Intent intent;

        Request(String kind, Intent intent) {
            this.kind = kind;
            this.intent = intent;
        }
    }

    static final Queue<Request> requests = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        requests.add(new Request("start", new Intent(service)));
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        boolean stopped = super.stopService(service);
        requests.add(new Request("stop", new Intent(service)));
        return stopped;
    }

    /** A JobIntentService's work, enqueued for its job (the job's service). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation(minSdk = Build.VERSION_CODES.O)
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            requests.add(new Request("work", new Intent(work.getIntent()).setComponent(job.getService())));
            return super.enqueue(job, work);
        }
    }
}
