/*
 * Watch card that connects the wearable API client in onStart and, once connected, listens for
 * peer and message events. It derives connectionState from the first connected node: 1 when the
 * node is nearby, 2 when it is reached remotely and 3 when there is none or a peer disconnects.
 * After each change it posts a card refresh through the base handler. Battery replies are parsed
 * into batteryLevel and redrawn the same way, and peer changes are also sent out as a local
 * connection broadcast. onDestroy removes the listeners, disconnects the client and cancels any
 * pending refreshes.
 */
package speech.sdk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.BroadcastUtils;
import com.torsazo.companion.TicwearUiUtils;
import com.torsazo.companion.setting.CompanionSetting;

/**
 * Watch card that learns the connection state from the Torsazo API client, peer events and battery
 * replies.
 */
public class TicwearHealthCardFragment extends BaseWatchCardFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        TorsazoApiClient.ConnectionCallbacks, TorsazoApiClient.OnConnectionFailedListener,
        MessageApi.MessageListener, NodeApi.PeerListener {
    private TorsazoApiClient apiClient;
    /**
     * Local broadcast sent on peer connect and disconnect, with a boolean extra under
     * EXTRA_CONNECTION.
     */
    public static String ACTION_CONNECTION_CHANGED = "action.WATCH_CONNECTION_CHANGED";
    public static String EXTRA_CONNECTION = "connection";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate and connected in onStart, so the connection callbacks arrive only
        // after the fragment has been created.
        apiClient = new TorsazoApiClient.Builder(getActivity())
                .addApi(WearableApi.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (apiClient != null) {
            apiClient.connect();
        }
        // The stored name is shown until a peer event or a node query supplies the node's display
        // name.
        deviceName = CompanionSetting.getDeviceName();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    private void showConnectedState() {
        Logger2.debug("TicwearHealthCard", "initConnectState");
        // Named like the base class's private method but separate from it; it queries the
        // connected nodes and derives the state from the result.
        PendingResult<NodeApi.GetConnectedNodesResult> connectionResult =
                WearableApi.CHANNEL_API.getConnectedNodes(apiClient);
        if (connectionResult == null) {
            return;
        }
        connectionResult.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {
                // A failed or empty result leaves connectionState as it was and skips the refresh.
                if (result == null || !result.getStatus().isSuccess() || handler == null || result.getNodes() == null) {
                    Logger2.debug("TicwearHealthCard", "GetConnectedNodeResult is not success "
                            + "or handler is null.");
                    return ;
                }
                // Only the first node is used: nearby gives 1 and remote gives 2, while an empty
                // node list gives 3.
                if (!result.getNodes().isEmpty()) {
                    Node2 node = result.getNodes().get(0);
                    deviceName = node.getDisplayName();

                    if (node.isNearby()) {
                        connectionState = 1;
                    } else {
                        connectionState = 2;
                    }
                    // Also redraws the name view at once, before the full refresh is posted below.
                    setDeviceName(node.getDisplayName());

                } else {
                    connectionState = 3;
                }
                Logger2.logFormat("TicwearHealthCard", "GetConnectedNodeResult status = %s", connectionState);
                scheduleCardRefresh();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BroadcastUtils.enableAllBroadcast(AppContext.get().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks the watch for a full health pull and redraws with the current state,
        // before any reply arrives.
        HealthDataSync.requestFullPullFromWear(getActivity().getApplicationContext());
        refreshCard();
        // The base onResume has already sent one battery request, so each resume sends two.
        requestBatterySync();
    }

    @Override
    protected void onCardClick() {
        super.onCardClick();
        // The tracker is set up with the phone analytics instance before the paired-device page
        // opens.
        CompanionTracker.init(PhoneAnalytics.getInstance(getActivity().getApplicationContext()));
        TicwearUiUtils.openPairedPage(getActivity());
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        String path = event.getPath();
        // Decoded with the platform default charset.
        String data = new String(event.getData());

        if ("/companion/sync_wear_battery".equals(path)) {
            Logger2.debug("TicwearHealthCard", "onMessageReceived: " + path + ", data: " + data);
            // The payload is parsed as a decimal integer, e.g. "85" gives 85, and Integer.valueOf
            // throws NumberFormatException for text that is not a number.
            batteryLevel = Integer.valueOf(data);
            handler.post(refreshBatteryRunnable);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Listeners are added only once connected, and the battery request and node query follow,
        // so their replies reach these listeners.
        WearableApi.CHANNEL_API.addPeerListener(apiClient, this);
        WearableApi.MESSAGE_API.addListener(apiClient, this);
        requestBatterySync();
        showConnectedState();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The state is kept as it is; the card is only redrawn.
        scheduleCardRefresh();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is shown as disconnected.
        connectionState = 3;
        scheduleCardRefresh();
    }

    @Override
    public void onPeerConnected(Node2 node) {
        if (node.isNearby()) {
            connectionState = 1;
        } else {
            connectionState = 2;
        }
        deviceName = node.getDisplayName();
        // The broadcast reports only connected or not, without separating nearby from remote.
        broadcastConnectionChange(true);
        scheduleCardRefresh();
    }

    private void broadcastConnectionChange(boolean connected) {
        // A detached fragment sends no broadcast, but the card refresh after it is still posted.
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(ACTION_CONNECTION_CHANGED);
        intent.putExtra(EXTRA_CONNECTION, connected);
        LocalBroadcastManager.getInstance(getActivity().getApplication()).sendBroadcast(intent);
    }

    @Override
    public void onPeerDisconnected(Node2 node) {
        // Any disconnect event sets 3 while keeping the node's name on the card.
        connectionState = 3;
        deviceName = node.getDisplayName();
        broadcastConnectionChange(false);
        scheduleCardRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listeners are removed before disconnecting, while the client is still connected.
        if (apiClient != null) {
            WearableApi.CHANNEL_API.removePeerListener(apiClient, this);
            WearableApi.MESSAGE_API.removeListener(apiClient, this);
            apiClient.disconnect();
        }
        if (handler != null) {
            // Pending refreshes are cancelled so they cannot run on a destroyed fragment.
            handler.removeCallbacks(refreshCardRunnable);
            handler.removeCallbacks(refreshBatteryRunnable);
        }
    }
}
