package speech.sdk;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;

/**
 * The watch connection: which watch to reach and whether the Bluetooth connection and the cloud
 * sync channel are enabled.
 */
public interface WearableConfigApi {
    interface GetConfigResult extends Result {
        ConnectionConfiguration getConnectionConfiguration();
    }

    PendingResult<GetConfigResult> getConfig(TorsazoApiClient client);

    /**
     * Stores the configuration; the connection restarts when it changed.
     */
    PendingResult<Status> setConnectionConfiguration(TorsazoApiClient client, ConnectionConfiguration config);

    /**
     * Stores the configuration and enables the Bluetooth connection to that watch.
     */
    PendingResult<Status> connect(TorsazoApiClient client, ConnectionConfiguration config);

    /**
     * Disables the Bluetooth connection.
     */
    PendingResult<Status> disconnect(TorsazoApiClient client);

    /**
     * Prepares pairing a new watch: the Bluetooth connection is disabled until connect.
     */
    PendingResult<Status> setUp(TorsazoApiClient client);

    PendingResult<Status> setEnabled(TorsazoApiClient client, boolean enabled);

    /**
     * Enables or disables the cloud sync channel.
     */
    PendingResult<Status> setDataSyncEnabled(TorsazoApiClient client, boolean enabled);

    /**
     * Drops the cloud sync connection, which reconnects with the current account.
     */
    PendingResult<Status> reset(TorsazoApiClient client);

    /**
     * Disables the cloud sync channel.
     */
    PendingResult<Status> disable(TorsazoApiClient client);
}
