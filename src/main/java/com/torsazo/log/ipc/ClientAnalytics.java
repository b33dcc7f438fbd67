/*
 * Sends analytics events from the app to a separate log service over a binder, without blocking
 * the caller. track wraps each event and its properties in an AppTrack message and posts it to a
 * LogHandler. The LogHandler is created on first use and runs on its own background thread. That
 * thread checks that the service exists and waits for the connection if needed. It then converts
 * the properties to JSON and makes the remote call. The ServiceClientFactory decides how the
 * service client is built, and the default binds through LogServiceClient.
 */
package com.torsazo.log.ipc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.torsazo.log.Analytics;
import com.torsazo.log.Cartographer;
import com.torsazo.log.Properties;

import java.io.IOException;

import speech.sdk.Logger;
import speech.sdk.ServiceClient;
import speech.sdk.Strings;

public class ClientAnalytics implements Analytics {
    private static final String TAG = "LogSDK";

    private final Context context;
    @SuppressLint("StaticFieldLeak")
    private static volatile ClientAnalytics sInstance;
    /**
     * Can be replaced through setServiceClientFactory; it is read when the handler is first
     * created and on every isServiceExist call.
     */
    @NonNull private ServiceClientFactory serviceClientFactory = new DefaultServiceClientFactory();

    private ClientAnalytics(Context context) {
        this.context = context;
    }

    public static ClientAnalytics with(@NonNull Context context) {
        Strings.checkNotNull(context, "Context must not be null.");
        if (sInstance == null) {
            synchronized (ClientAnalytics.class) {
                if (sInstance == null) {
                    // Keeps the application context, not the caller's, so the static instance does
                    // not hold an activity or service context.
                    sInstance = new ClientAnalytics(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    @Override
    public void track(@NonNull String event, @Nullable Properties properties) {
        // Double-checked creation: the first track builds one service client and one handler
        // thread, and later calls reuse them, so a factory set after this point no longer changes
        // where events go.
        if (logHandler == null) {
            synchronized (this) {
                if (logHandler == null) {
                    logHandler = new LogHandler(serviceClientFactory.create(context));
                }
            }
        }
        AppTrack appTrack = new AppTrack(event, properties);
        // Posting returns at once; the remote call happens later on the handler thread, in the
        // order the messages were queued.
        Message.obtain(logHandler, MSG_TRACK_LOG, appTrack).sendToTarget();
    }

    public void setServiceClientFactory(@NonNull ServiceClientFactory factory) {
        Strings.checkNotNull(factory);
        this.serviceClientFactory = factory;
    }

    public boolean isServiceExist() {
        // Builds a new client on every call instead of reusing the handler's client.
        return serviceClientFactory.create(context).isServiceExist();
    }

    private static final int MSG_TRACK_LOG = 1;
    /**
     * Null until the first track call.
     */
    private volatile Handler logHandler;

    static final class AppTrack {
        @NonNull public String event;
        @Nullable public Properties properties;

        private AppTrack(@NonNull String event, @Nullable Properties properties) {
            this.event = event;
            this.properties = properties;
        }
    }

    static class LogHandler extends Handler {
        private final ServiceClient<ILogService> serviceClient;

        private LogHandler(ServiceClient<ILogService> serviceClient) {
            // Each LogHandler starts its own background HandlerThread and handles its messages
            // there one at a time.
            super(createThreadLooper());
            this.serviceClient = serviceClient;
        }

        private static Looper createThreadLooper() {
            final HandlerThread thread =
                    new HandlerThread("LogServiceBind", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            return thread.getLooper();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TRACK_LOG) {
                AppTrack track = (AppTrack) msg.obj;
                // When no service is installed, the event is dropped without waiting for a
                // connection.
                if (!serviceClient.isServiceExist()) {
                    Logger.warn(TAG, "Log service not exist, skip message %s", track.event);
                    return;
                } else if (serviceClient.getConnectState() != 3) {
                    // not connected yet
                    serviceClient.waitForConnected();
                }
                ILogService service = serviceClient.getService();
                if (service != null) {
                    sendToService(service, track);
                } else if (msg.arg1 == 0) {
                    Logger.error(TAG, "Log service still null after connect, may be disconnected?");
                    Message retry = Message.obtain(msg);
                    retry.arg1 = 1;
                    retry.sendToTarget();
                } else {
                    Logger.warn(TAG, "Log service still unavailable, skip message %s", track.event);
                }
            }
        }

        @WorkerThread
        private void sendToService(@NonNull ILogService service, @NonNull AppTrack track) {
            String event = track.event;
            Properties properties = track.properties;
            try {
                // Null properties go across as an empty string, so the receiving service gets ""
                // rather than null when there are none.
                service.track(event, properties == null ? "" : Cartographer.INSTANCE.toJson(properties));
            } catch (RemoteException e) {
                // Failures are only logged and the event is lost, because nothing requeues a
                // failed remote call.
                Logger.debug(TAG, "Remote exception when track %s", e, event);
            } catch (IOException e) {
                Logger.info(TAG, "Properties format error. %s: %s", e, event, properties);
            } catch (Exception e) {
                // for compatible with old log version
                Logger.info(TAG, "Old log sdk", e);
            }
        }
    }

    /**
     * Lets callers supply their own ServiceClient; create is marked NonNull and its result is used
     * without a null check.
     */
    public interface ServiceClientFactory {
        @NonNull
        ServiceClient<ILogService> create(@NonNull Context context);
    }

    static class DefaultServiceClientFactory implements ServiceClientFactory {
        private DefaultServiceClientFactory() {}

        @Override
        @NonNull
        public ServiceClient<ILogService> create(@NonNull Context context) {
            return new LogServiceClient(context);
        }
    }

    static class LogServiceClient extends ServiceClient<ILogService> {
        private LogServiceClient(Context context) {
            super(context, "logsdk");
        }

        @Override
        public Intent getServiceIntent() {
            // The bind intent carries only this action, with no component or package set.
            return new Intent("com.torsazo.android.log.BIND");
        }

        @Override
        protected ILogService asInterface(IBinder binder) {
            // Turns the raw binder into ILogService: the local stub when in the same process,
            // otherwise a Proxy.
            return ILogService.Stub.asInterface(binder);
        }
    }
}
