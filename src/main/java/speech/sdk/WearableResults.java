/*
 * Value holders that pair the Status of a wearable call with its payload: a data item, a count, a
 * file descriptor, a message request id, the local node, the connected nodes, or the connection
 * configuration. Each is filled once through its constructor and reaches callers through the
 * result interfaces of the data, message, node and config APIs. Most hold only final fields.
 * FdResultImpl also opens a stream lazily and guards it with synchronized methods.
 */
package speech.sdk;

import android.os.ParcelFileDescriptor;

import com.torsazo.android.common.api.Status;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The results the wearable service answers the API calls with.
 */
public class WearableResults {

    public static class DataItemResultImpl implements TorsazoDataApi.DataItemResult {
        private final Status status;
        private final DataItem dataItem;

        public DataItemResultImpl(Status status, DataItem dataItem) {
            this.status = status;
            this.dataItem = dataItem;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public DataItem getDataItem() {
            return dataItem;
        }
    }

    /**
     * The count a data call reports, for example how many items a delete removed. The service test
     * expects 1 after deleting one item.
     */
    public static class CountResultImpl implements TorsazoDataApi.CountResult {
        private final Status status;
        private final int count;

        public CountResultImpl(Status status, int count) {
            this.status = status;
            this.count = count;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public int getCount() {
            return count;
        }
    }

    /**
     * Wraps a descriptor that the caller must free: read it through getInputStream, then call
     * release.
     */
    public static class FdResultImpl implements TorsazoDataApi.FdResult {
        private final Status status;
        private final ParcelFileDescriptor fd;
        private InputStream inputStream;

        public FdResultImpl(Status status, ParcelFileDescriptor fd) {
            this.status = status;
            this.fd = fd;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public ParcelFileDescriptor getFd() {
            return fd;
        }

        @Override
        public synchronized InputStream getInputStream() {
            // The stream is created on the first call and the same one is returned afterwards.
            // With a null descriptor the result stays null.
            if (inputStream == null && fd != null) {
                inputStream = new ParcelFileDescriptor.AutoCloseInputStream(fd);
            }
            return inputStream;
        }

        /**
         * Closing an AutoCloseInputStream also closes its descriptor, so only one of the two is
         * closed. If getInputStream was never called, the descriptor is closed directly.
         */
        @Override
        public synchronized void release() {
            try {
                if (inputStream != null) {
                    inputStream.close();
                } else if (fd != null) {
                    fd.close();
                }
            } catch (IOException e) {
                // A failed close is logged and not rethrown, so release never throws IOException.
                Logger.w("FdResult", "close failed", e);
            }
        }
    }

    public static class SendMessageResultImpl implements MessageApi.SendMessageResult {
        private final Status status;
        private final int requestId;

        public SendMessageResultImpl(Status status, int requestId) {
            this.status = status;
            this.requestId = requestId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }
    }

    public static class LocalNodeResultImpl implements NodeApi.GetLocalNodeResult {
        private final Status status;
        private final Node2 node;

        public LocalNodeResultImpl(Status status, Node2 node) {
            this.status = status;
            this.node = node;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public Node2 getNode() {
            return node;
        }
    }

    /**
     * The node list is stored as passed in and handed back unchanged by getNodes.
     */
    public static class ConnectedNodesResultImpl implements NodeApi.GetConnectedNodesResult {
        private final Status status;
        private final List<Node2> nodes;

        public ConnectedNodesResultImpl(Status status, List<Node2> nodes) {
            this.status = status;
            this.nodes = nodes;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public List<Node2> getNodes() {
            return nodes;
        }
    }

    public static class ConfigResultImpl implements WearableConfigApi.GetConfigResult {
        private final Status status;
        private final ConnectionConfiguration config;

        public ConfigResultImpl(Status status, ConnectionConfiguration config) {
            this.status = status;
            this.config = config;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public ConnectionConfiguration getConnectionConfiguration() {
            return config;
        }
    }
}
