/*
 * Turns PendingResult calls into Rx Singles through single, and turns listener callbacks into
 * Observables that register a listener when subscribed and remove it when unsubscribed. Three
 * shared instances split the work between nodes, data items and messages, and the message sender
 * builds on the connected-node stream. Each use of client fetches the instance anew from
 * TorsazoClient.getInstance.
 */
package speech.sdk;

import android.net.Uri;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.companion.TorsazoClient;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

/**
 * The data layer of the process's client (TorsazoClient) as Rx streams: nodes, data items and
 * messages, for the music-transfer code.
 */
public class ClientProvider {

    public static final Nodes NODE_API = new Nodes();
    public static final Data DATA_API = new Data();
    public static final Messages MESSAGE_API = new Messages();

    /**
     * The client is looked up on each call, not cached, so every request uses the current
     * instance.
     */
    static TorsazoApiClient client() {
        return TorsazoClient.getInstance();
    }

    /** A PendingResult as a Single: a result whose status failed becomes an error. */
    static <R extends Result> Single<R> single(final PendingResult<R> pending) {
        // pending already exists when single is called, so subscribing does not start a new
        // request; it only sets the callback that receives the result.
        return Single.create(new Single.OnSubscribe<R>() {
            @Override
            public void call(final SingleSubscriber<? super R> subscriber) {
                pending.setResultCallback(new ResultCallback<R>() {
                    @Override
                    public void onResult(R result) {
                        Status status = result.getStatus();
                        // A null status counts as success; a failed status becomes an
                        // IllegalStateException whose message names it, so subscribers handle
                        // failure in onError only.
                        if (status != null && !status.isSuccess()) {
                            subscriber.onError(new IllegalStateException("Data layer call failed: " + status));
                        } else {
                            subscriber.onSuccess(result);
                        }
                    }
                });
            }
        });
    }

    public static class Nodes {
        /** The connected nodes, one by one. */
        public Observable<Node2> getConnectedNodes() {
            // A failed lookup errors the stream; a successful one with no nodes completes without
            // items, and two nodes emit two items in list order.
            return single(WearableApi.CHANNEL_API.getConnectedNodes(client())).toObservable()
                    .flatMap(new Func1<NodeApi.GetConnectedNodesResult, Observable<Node2>>() {
                        @Override
                        public Observable<Node2> call(NodeApi.GetConnectedNodesResult result) {
                            // Observable.from emits the list's nodes and then completes.
                            return Observable.from(result.getNodes());
                        }
                    });
        }

        /** Every later connect and disconnect of a peer. */
        public Observable<NodeEvent> observeNodeEvents() {
            return Observable.create(new Observable.OnSubscribe<NodeEvent>() {
                @Override
                public void call(final Subscriber<? super NodeEvent> subscriber) {
                    // Each subscriber gets its own listener, so two subscribers register two
                    // listeners and each removes only its own.
                    final NodeApi.PeerListener listener = new NodeApi.PeerListener() {
                        @Override
                        public void onPeerConnected(Node2 peer) {
                            // true marks a connect and false a disconnect.
                            subscriber.onNext(new NodeEvent(peer, true));
                        }

                        @Override
                        public void onPeerDisconnected(Node2 peer) {
                            subscriber.onNext(new NodeEvent(peer, false));
                        }
                    };
                    WearableApi.CHANNEL_API.addPeerListener(client(), listener);
                    // Removing the listener on unsubscribe stops events from reaching a finished
                    // subscriber.
                    subscriber.add(Subscriptions.create(new Action0() {
                        @Override
                        public void call() {
                            WearableApi.CHANNEL_API.removePeerListener(client(), listener);
                        }
                    }));
                }
            });
        }
    }

    public static class Data {
        public Single<DataItem> put(PutDataRequest request) {
            // Only the stored data item is kept from the result; a failed put errors instead.
            return single(WearableApi.NODE_API.putDataItem(client(), request))
                    .map(new Func1<TorsazoDataApi.DataItemResult, DataItem>() {
                        @Override
                        public DataItem call(TorsazoDataApi.DataItemResult result) {
                            return result.getDataItem();
                        }
                    });
        }

        /** How many items the URI removed. */
        public Single<Integer> delete(Uri uri) {
            // A failed delete errors the Single instead of yielding a count.
            return single(WearableApi.NODE_API.deleteDataItems(client(), uri))
                    .map(new Func1<TorsazoDataApi.CountResult, Integer>() {
                        @Override
                        public Integer call(TorsazoDataApi.CountResult result) {
                            return result.getCount();
                        }
                    });
        }

        public Single<TorsazoDataApi.FdResult> getFd(Asset asset) {
            // The whole FdResult is passed on unchanged.
            return single(WearableApi.NODE_API.getFdForAsset(client(), asset));
        }

        /** Every data change from now on, frozen. */
        public Observable<DataEvent> observeEvents() {
            return Observable.create(new Observable.OnSubscribe<DataEvent>() {
                @Override
                public void call(final Subscriber<? super DataEvent> subscriber) {
                    final TorsazoDataApi.DataListener listener = new TorsazoDataApi.DataListener() {
                        @Override
                        public void onDataChanged(DataEventBuffer events) {
                            // Each event is frozen before the buffer is released, since the frozen
                            // copy stays usable after release while the buffered event does not.
                            for (DataEvent event : events) {
                                subscriber.onNext(event.freeze());
                            }
                            // Releasing after the loop frees the buffer once all of its events
                            // have been handed on.
                            events.release();
                        }
                    };
                    // As with peer events, each subscriber registers its own listener.
                    WearableApi.NODE_API.addListener(client(), listener);
                    subscriber.add(Subscriptions.create(new Action0() {
                        @Override
                        public void call() {
                            WearableApi.NODE_API.removeListener(client(), listener);
                        }
                    }));
                }
            });
        }
    }

    public static class Messages {
        /** Sends to every connected node; emits one request id per node reached. */
        public Observable<Integer> send(final String path, final byte[] data) {
            // concatMap sends to one node at a time in node order; an error from any send ends the
            // stream, so later nodes get nothing.
            return NODE_API.getConnectedNodes().concatMap(new Func1<Node2, Observable<Integer>>() {
                @Override
                public Observable<Integer> call(Node2 node) {
                    // With two connected nodes this emits two request ids, the first node's first;
                    // with none it completes empty.
                    return single(WearableApi.MESSAGE_API.sendMessage(client(), node.getId(), path, data))
                            .map(new Func1<MessageApi.SendMessageResult, Integer>() {
                                @Override
                                public Integer call(MessageApi.SendMessageResult result) {
                                    return result.getRequestId();
                                }
                            }).toObservable();
                }
            });
        }
    }
}
