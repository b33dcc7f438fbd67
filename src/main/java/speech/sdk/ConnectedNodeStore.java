package speech.sdk;

import android.content.Context;

/**
 * Remembers the id of the watch node the main screen last saw connected.
 */
public class ConnectedNodeStore {
    private static final ConnectedNodeStore INSTANCE = new ConnectedNodeStore();
    private static final String PREFS = "connected_node";
    private static final String KEY_NODE_ID = "node_id";

    public static ConnectedNodeStore getInstance() {
        return INSTANCE;
    }

    public void saveNodeId(String nodeId) {
        AppContext.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_NODE_ID, nodeId).apply();
    }
}
