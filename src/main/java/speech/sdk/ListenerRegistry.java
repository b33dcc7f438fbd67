/*
 * Serves one app's wearable calls. Each call is wrapped as a task for the service's executor, and
 * run turns its Result, Status or exception into a single callback answer. Listener registrations
 * instead go through ListenerTask and RemoveListenerTask, which receive the registry and the
 * callback themselves. notifyEvent can queue events from any thread, and dispatch delivers them to
 * every registered listener whose intent filters match. The queue is guarded by its own lock and
 * the listener map is concurrent, so both can change while a dispatch runs.
 */
package speech.sdk;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.AddListenerRequest;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.android.wearable.internal.DataHolder;
import com.torsazo.android.wearable.internal.RemoveListenerRequest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The wearable service as one app sees it (handed out by WearableServiceBroker): runs the app's
 * API calls on the service's executor, answering each through its callback, and holds the
 * listeners the app added, to which it dispatches the app's queued events.
 */
public class ListenerRegistry extends Binder implements IWearableService {

    private final WearableService service;
    private final AppKey appKey;
    /**
     * Keyed by listener binder; the map is concurrent so dispatch can walk it while other threads
     * change it, and getListeners hands out this live map itself, not a copy.
     */
    private final Map<IBinder, ListenerDeathRecipient> listeners = new ConcurrentHashMap<>();
    /**
     * ArrayDeque is not thread-safe, so every access holds the deque's own lock.
     */
    private final ArrayDeque<WearableEvent> events = new ArrayDeque<>();

    public ListenerRegistry(WearableService service, AppKey appKey) {
        this.service = service;
        this.appKey = appKey;
        // Lets a same-process queryLocalInterface(DESCRIPTOR) return this object directly.
        attachInterface(this, DESCRIPTOR);
    }

    public static Map<IBinder, ListenerDeathRecipient> getListeners(ListenerRegistry registry) {
        return registry.listeners;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public void notifyEvent(WearableEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * Delivers the queued events to every added listener whose filters match the event.
     */
    public void dispatch() {
        while (true) {
            WearableEvent event;
            // Only the poll holds the lock, so a slow listener never blocks notifyEvent, and
            // events added during dispatch are delivered before it returns.
            synchronized (events) {
                event = events.poll();
            }
            if (event == null) {
                return;
            }
            for (ListenerDeathRecipient recipient : listeners.values()) {
                if (matches(recipient.filters, event.intent)) {
                    try {
                        // A RemoteException from one listener is logged, and the loop goes on to
                        // the other listeners and events.
                        event.dispatch(recipient.listener);
                    } catch (RemoteException e) {
                        Logger.w("ListenerRegistry", "dispatch failed: " + event, e);
                    }
                }
            }
        }
    }

    private boolean matches(IntentFilter[] filters, Intent intent) {
        // No filters, an empty array or an event without an intent matches every listener.
        if (filters == null || filters.length == 0 || intent == null) {
            return true;
        }
        for (IntentFilter filter : filters) {
            // IntentFilter.match returns a negative code on a mismatch, so >= 0 means this filter
            // accepts the intent; one accepting filter is enough.
            if (filter.match(service.getContentResolver(), intent, false, "ListenerRegistry") >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every answer leaves from the executor thread. The callable's Result goes through onStatus
     * when it is a Status and through onResult otherwise, and any exception becomes
     * ST_INTERNAL_ERROR. For example, setEnabled returns ST_SUCCESS and lands in onStatus, while
     * getLocalNode's result object lands in onResult.
     */
    private void run(final WearableCallback callback, final Callable<Result> operation) {
        WearableService.getExecutor(service).execute(new Runnable() {
            @Override
            public void run() {
                Result result;
                try {
                    result = operation.call();
                } catch (Exception e) {
                    Logger.e("ListenerRegistry", "operation failed for " + appKey, e);
                    result = Status.ST_INTERNAL_ERROR;
                }
                if (result instanceof Status) {
                    callback.onStatus((Status) result);
                } else {
                    callback.onResult(result);
                }
            }
        });
    }

    @Override
    public void putDataItem(WearableCallback callback, final PutDataRequest request) {
        // The stored record comes back converted to its parcelable form, so the caller sees the
        // item as stored.
        run(callback, () -> new WearableResults.DataItemResultImpl(Status.ST_SUCCESS,
                DataItemCodec.toParcelable(DataItemService.getInstance().putDataItem(appKey, request))));
    }

    @Override
    public void getDataItem(WearableCallback callback, final Uri uri) {
        run(callback, () -> new WearableResults.DataItemResultImpl(Status.ST_SUCCESS,
                DataItemCodec.toParcelable(DataItemService.getInstance().getDataItem(appKey, uri))));
    }

    /**
     * All the app's items when uri is null, else those at the uri (on every node when it has no
     * authority).
     */
    @Override
    public void getDataItems(WearableCallback callback, final Uri uri) {
        run(callback, () -> {
            List<DataItem> items = new ArrayList<>();
            for (DataItemRecord record : DataItemService.getInstance().getDataItems(appKey, uri)) {
                items.add(DataItemCodec.toParcelable(record));
            }
            // Returned as a buffer, not a Status, so it reaches the callback through onResult.
            return new DataItemBuffer(new DataHolder(0, items, null));
        });
    }

    @Override
    public void deleteDataItems(WearableCallback callback, final Uri uri) {
        // Reports the number of items deleted, with a success status.
        run(callback, () -> new WearableResults.CountResultImpl(Status.ST_SUCCESS,
                DataItemService.getInstance().deleteDataItems(appKey, uri)));
    }

    @Override
    public void getFdForAsset(WearableCallback callback, final Asset asset) {
        run(callback, () -> {
            // An asset without a digest gets no store lookup; a null descriptor from either path
            // is answered with status 4005 and a null fd.
            ParcelFileDescriptor fd = asset.getDigest() == null ? null
                    : AssetStore.getInstance().getAssetFd(AssetKey.of(appKey, asset.getDigest()));
            return new WearableResults.FdResultImpl(fd != null ? Status.ST_SUCCESS : new Status(4005), fd);
        });
    }

    @Override
    public void sendMessage(WearableCallback callback, final String nodeId, final String path, final byte[] data) {
        run(callback, () -> {
            // A negative request id is answered with status 4000, and the id is still passed
            // along.
            int requestId = MessageDispatcher2.getInstance().sendMessage(appKey, nodeId, path, data);
            return new WearableResults.SendMessageResultImpl(
                    requestId < 0 ? new Status(4000) : Status.ST_SUCCESS, requestId);
        });
    }

    @Override
    public void getLocalNode(WearableCallback callback) {
        run(callback, () -> new WearableResults.LocalNodeResultImpl(Status.ST_SUCCESS, NodeService.getLocalNode()));
    }

    @Override
    public void getConnectedNodes(WearableCallback callback) {
        run(callback, () -> new WearableResults.ConnectedNodesResultImpl(Status.ST_SUCCESS,
                NodeService.getInstance().getNodes()));
    }

    @Override
    public void addListener(WearableCallback callback, AddListenerRequest request) {
        // The task is built on the calling thread but runs on the executor. It is handed the
        // callback itself because run's Result-to-callback step is not used here, and a
        // RemoteException is only logged.
        final ListenerTask task = new ListenerTask(appKey, this, request, callback);
        WearableService.getExecutor(service).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.execute();
                } catch (RemoteException e) {
                    Logger.e("ListenerRegistry", "addListener failed", e);
                }
            }
        });
    }

    @Override
    public void removeListener(WearableCallback callback, RemoveListenerRequest request) {
        // Mirrors addListener, with RemoveListenerTask.
        final RemoveListenerTask task = new RemoveListenerTask(appKey, this, request, callback);
        WearableService.getExecutor(service).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.execute();
                } catch (RemoteException e) {
                    Logger.e("ListenerRegistry", "removeListener failed", e);
                }
            }
        });
    }

    @Override
    public void getConfig(WearableCallback callback) {
        run(callback, () -> new WearableResults.ConfigResultImpl(Status.ST_SUCCESS,
                ChannelHandler.getInstance().getBTConfiguration()));
    }

    /**
     * Stores the configuration, and with connect also enables the Bluetooth connection.
     */
    @Override
    public void setConnectionConfiguration(WearableCallback callback, final ConnectionConfiguration config,
            final boolean connect) {
        run(callback, () -> {
            // With connect false, the Bluetooth enabled state is not touched, so a disabled
            // connection stays disabled.
            ChannelHandler.getInstance().setupBT(config);
            if (connect) {
                ChannelHandler.getInstance().setBTEnabled(true);
            }
            return Status.ST_SUCCESS;
        });
    }

    @Override
    public void setEnabled(WearableCallback callback, final boolean enabled) {
        run(callback, () -> {
            // enabled is passed through as is, so false disables just as true enables.
            ChannelHandler.getInstance().setBTEnabled(enabled);
            return Status.ST_SUCCESS;
        });
    }

    @Override
    public void setDataSyncEnabled(WearableCallback callback, final boolean enabled) {
        run(callback, () -> {
            // Only the setCSEnabled flag changes; the Bluetooth settings are not touched.
            ChannelHandler.getInstance().setCSEnabled(enabled);
            return Status.ST_SUCCESS;
        });
    }

    @Override
    public void resetDataSync(WearableCallback callback) {
        run(callback, () -> {
            // Like the setters, it answers ST_SUCCESS unless resetCS throws, which run turns into
            // ST_INTERNAL_ERROR.
            ChannelHandler.getInstance().resetCS();
            return Status.ST_SUCCESS;
        });
    }
}
