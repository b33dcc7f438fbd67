/*
 * Tracks the local node and the peer nodes, keyed by Bluetooth address, and exchanges node
 * identity with the peer. sendConnectRequest sends a label with the local id and the adapter name.
 * When the peer's label arrives in onPacket, its id and name are saved in the wearable_node_list
 * preferences under the current channel address, the id of an existing in-memory entry is
 * corrected, and a thread blocked in waitForNode is released. The static getters return null until
 * init has run and setLocalNodeId has been called.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torsazo.android.transport.MultiQueueWriter;
import com.torsazo.android.wearable.internal.NodeHolder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NodeService implements PacketListener {
    private static NodeService instance;
    /**
     * Known peers keyed by address, guarded by the map's own monitor; the latch fields use this
     * object's monitor.
     */
    private final Map<String, NodeEntry> nodes = new HashMap();
    /**
     * Counted down when peer info arrives. If info arrives while no one is waiting, the latch
     * stays at zero, so the next waitForNode returns at once and then replaces it.
     */
    private CountDownLatch nodeLatch = new CountDownLatch(1);
    private Node2 localNode;
    private Context context;

    /**
     * True after a wait timed out; it tells onPacket to replace the latch it has just released.
     */
    private boolean waitingForNode = false;

    public static void init(Context context) {
        instance = new NodeService();
        instance.context = context;
    }

    public void setLocalNodeId(String localNodeId) {
        localNode = createLocalNode(localNodeId);
    }

    public static void release() {
        instance = null;
    }

    public static NodeService getInstance() {
        return instance;
    }

    @Override
    public void onPacket(MmsProto.Record record) {
        if (record.label != null) {
            MmsProto.Label label = record.label;
            String peerNodeId = label.getTitle();
            String peerNodeName = label.getSubtitle();
            // The address comes from the current channel, not from the packet, so the info is
            // stored for whichever peer is connected now.
            String peerAddress = ChannelHandler.getInstance().getLocalAddress();
            BtLog.info("NodeService", "Peer node info received, nodeId: %s, peerNodeName: %s, btAddr: %s", peerNodeId, peerNodeName, peerAddress);
            // An empty id or no connected address skips every update and leaves any waiter
            // blocked.
            if (!TextUtils.isEmpty(peerNodeId) && !TextUtils.isEmpty(peerAddress)) {
                synchronized (nodes) {
                    NodeEntry entry = nodes.get(peerAddress);
                    // Only an existing entry has its id changed; a peer not yet added through
                    // putNode is recorded only in preferences.
                    if (null != entry && !entry.id.equals(peerNodeId)) {
                        BtLog.info("NodeService", "Update the node id from %s to %s", entry.id, peerNodeId);
                        entry.id = peerNodeId;
                    }
                }
                context.getSharedPreferences("wearable_node_list", Context.MODE_PRIVATE).edit().putString(peerAddress + "_name", peerNodeName).putString(peerAddress + "_id", peerNodeId).apply();
                ChannelHandler.getInstance().updatePeerId(peerNodeId);
                // The preferences are written before waiters are released, so a woken waiter can
                // read the saved id.
                synchronized (this) {
                    nodeLatch.countDown();
                    if (waitingForNode) {
                        nodeLatch = new CountDownLatch(1);
                        waitingForNode = false;
                    }
                }
            }
        }
    }

    @Nullable
    public static Node2 getLocalNode() {
        NodeService instance = NodeService.getInstance();
        if (instance != null) {
            return instance.localNode;
        }
        return null;
    }

    @Nullable
    public static String getLocalNodeId() {
        Node2 localNode = NodeService.getLocalNode();
        if (localNode != null) {
            return localNode.getId();
        }
        return null;
    }

    public List<Node2> getNodes() {
        List<Node2> buffer = new ArrayList<>();
        synchronized (nodes) {
            for (NodeEntry entry : nodes.values()) {
                buffer.add(new NodeHolder(entry.id, entry.displayName, entry.nearby));
            }
        }
        return buffer;
    }

    public void putNode(NodeHolder node, String address) {
        synchronized (nodes) {
            String realNodeId = getNodeId(address);
            // A non-empty id saved for this address replaces the holder's id before the entry is
            // stored.
            if (!node.getId().equals(realNodeId) && !TextUtils.isEmpty(realNodeId)) {
                node.updateNodeId(realNodeId);
            }
            // A later put for the same address replaces this entry.
            NodeEntry entry = new NodeEntry(node.getId(), node.getDisplayName(), node.isNearby(), address);
            nodes.put(address, entry);
        }
    }

    public void removeNode(String address) {
        synchronized (nodes) {
            nodes.remove(address);
        }
    }

    public String getNodeName(String address) {
        return context.getSharedPreferences("wearable_node_list", Context.MODE_PRIVATE).getString(address + "_name", "");
    }

    public String getNodeId(String address) {
        return context.getSharedPreferences("wearable_node_list", Context.MODE_PRIVATE).getString(address + "_id", "");
    }

    /**
     * Falls back to an id computed from the address when no id has been saved, for example before
     * the peer has sent its label.
     */
    public String resolveNodeId(String address) {
        String id = getNodeId(address);
        return !TextUtils.isEmpty(id) ? id : fallbackNodeId(address);
    }

    private String fallbackNodeId(String address) {
        return NodeIdHasher.computeNodeId(address);
    }

    /**
     * Blocks for up to timeout ms until peer info arrives. The latch is read under the lock but
     * awaited outside it, so onPacket can count it down during the wait. An interrupt is only
     * logged and leaves the flags unchanged.
     */
    public void waitForNode(int timeout) {
        BtLog.info("NodeService", "waitToReceiveNode(%d)", timeout);
        try {
            CountDownLatch latch;
            synchronized (this) {
                latch = this.nodeLatch;
            }
            latch.await((long) timeout, TimeUnit.MILLISECONDS);
            synchronized (this) {
                waitingForNode = latch.getCount() != 0;
                if (waitingForNode) {
                    BtLog.warn("NodeService", "waitToReceiveNode timeout: " + timeout);
                } else {
                    // The latch is replaced only if onPacket has not already swapped it.
                    if (nodeLatch == latch) {
                        nodeLatch = new CountDownLatch(1);
                    }
                    waitingForNode = false;
                }
            }
        } catch (InterruptedException e1) {
            BtLog.infoWithThrowable("NodeService", "waitToReceiveNode interrupted", e1);
        }
    }

    public void sendConnectRequest() {
        // Requires setLocalNodeId to have run first, because localNode is used directly here.
        String localNodeId = this.localNode.getId();
        if (TextUtils.isEmpty(localNodeId)) {
            BtLog.error("NodeService", "Can not send local node info!");
            return;
        }
        BtLog.debug("NodeService", "Send connectRequest " + localNodeId + " " + localNode.getDisplayName());
        // The local id goes into both description and title; onPacket on the receiving side reads
        // title as the id and subtitle as the name.
        MmsProto.Label label = new MmsProto.Label().setDescription(localNodeId)
                .setSubtitle(localNode.getDisplayName())
                .setTitle(localNodeId);

        MmsProto.Record message = new MmsProto.Record();
        message.label = label;
        message.setKind(1);
        MultiQueueWriter.getInstance(context).sendMessage(message);
    }

    @NonNull
    private static Node2 createLocalNode(final String nodeId) {
        // The display name is read from the Bluetooth adapter on every call, so a renamed adapter
        // shows up at once; a null name becomes an empty string.
        return new Node2() {
            @Override
            public String getId() {
                return nodeId;
            }

            @Override
            public String getDisplayName() {
                String name = ChannelHandler.getBluetoothAdapter().getName();
                return name == null ? "" : name;
            }

            @Override
            public boolean isNearby() {
                return true;
            }
        };
    }

    public void dump(PrintWriter writer) {
        List connectedNodes = getNodes();
        writer.println("Connected nodes: " + connectedNodes.size());
        Iterator it = connectedNodes.iterator();
        while (it.hasNext()) {
            writer.println("connected node: " + ((Node2) it.next()));
        }
    }
}
