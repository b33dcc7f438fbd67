package speech.sdk;

import com.torsazo.companion.wear.WearPairingPool;

/**
 * A paired watch as the device cards show it: its node, name and device id, its link and its last
 * reported battery level (-1 while unknown).
 */
public class WatchNode {
    public String nodeId;
    public String nodeName;
    public String deviceId;
    public WearPairingPool.ConnectionState connectionState = WearPairingPool.ConnectionState.Disconnected;
    public int batteryLevel = -1;
}
