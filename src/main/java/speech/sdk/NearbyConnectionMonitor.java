package speech.sdk;

import java.util.concurrent.TimeUnit;

public class NearbyConnectionMonitor {

    public static Observable3<Boolean> observeNodeConnected() {
        // Init the state.
        Observable3<Boolean> connection = ClientProvider.NODE_API.getConnectedNodes()
            .filter(new Mapper<Node2, Boolean>() {
                @Override
                public Boolean call(final Node2 node) {
                    return node.isNearby();
                }
            })
            .isEmpty()
            .map(new Mapper<Boolean, Boolean>() {
                @Override
                public Boolean call(Boolean isConnected) {
                    return !isConnected;
                }
            });
        // Listen to subsequent connection status
        Observable3<Boolean> subsequentConnectionChanges = ClientProvider.NODE_API.observeNodeEvents()
            .map(new Mapper<NodeEvent, Boolean>() {
                @Override
                public Boolean call(NodeEvent event) {
                    return event.connected && event.node.isNearby();
                }
            })
            .onErrorReturn(new Mapper<Throwable, Boolean>() {
                @Override
                public Boolean call(Throwable throwable) {
                    Logger4.tag("file.utils.connection")
                        .error(throwable, "Error listen node connect change.");
                    return false;
                }
            })
            // Ignore spiculation on connection status change.
            .debounce(3000L, TimeUnit.MILLISECONDS);

        return subsequentConnectionChanges.startWith(connection);
    }
}
