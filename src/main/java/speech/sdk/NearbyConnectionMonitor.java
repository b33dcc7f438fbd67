/*
 * Emits whether a nearby node is connected. The first value comes from the currently connected
 * nodes and is true when at least one is nearby. After that, each node event emits true only when
 * it is a connection of a nearby node. The event stream is subscribed to only after that first
 * check completes. Events are debounced by 3 seconds, so only the last value of a burst comes
 * through. An error in the event stream becomes a single false value and ends the stream.
 */
package speech.sdk;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class NearbyConnectionMonitor {

    public static Observable<Boolean> observeNodeConnected() {
        // Init the state.
        Observable<Boolean> connection = ClientProvider.NODE_API.getConnectedNodes()
            .filter(new Func1<Node2, Boolean>() {
                @Override
                public Boolean call(final Node2 node) {
                    // Only nearby nodes pass on to isEmpty.
                    return node.isNearby();
                }
            })
            .isEmpty()
            .map(new Func1<Boolean, Boolean>() {
                @Override
                public Boolean call(Boolean isConnected) {
                    // isEmpty is true when no nearby node is connected, so the value is inverted;
                    // nodes A (not nearby) and B (nearby) give isEmpty false and emit true.
                    return !isConnected;
                }
            });
        // Listen to subsequent connection status
        Observable<Boolean> subsequentConnectionChanges = ClientProvider.NODE_API.observeNodeEvents()
            .map(new Func1<NodeEvent, Boolean>() {
                @Override
                public Boolean call(NodeEvent event) {
                    return event.connected && event.node.isNearby();
                }
            })
            .onErrorReturn(new Func1<Throwable, Boolean>() {
                @Override
                public Boolean call(Throwable throwable) {
                    Logger4.tag("file.utils.connection")
                        .e(throwable, "Error listen node connect change.");
                    return false;
                }
            })
            // Ignore spiculation on connection status change.
            .debounce(3000L, TimeUnit.MILLISECONDS);

        return subsequentConnectionChanges.startWith(connection);
    }
}
