/*
 * Moves asset files between this device and its peer through MultiQueueWriter, using three kinds
 * of MmsProto.Record. A pair asks the peer for an asset, an info carries the path of a file being
 * sent, and a text acknowledges receipt. Outgoing fetch and set requests are tracked in two maps
 * keyed by asset id. Each entry becomes -1 when the writer accepts it, gets a deadline ACK_TIMEOUT
 * ahead in onPieceSent, and is re-sent by resendPending once that deadline has passed. A set entry
 * is cleared by the peer's ack. A fetch entry is cleared when the asset arrives; the asset is then
 * committed to AssetStore and reported to DataItemService.
 */
package speech.sdk;

import android.content.Context;

import com.torsazo.android.transport.MultiQueueWriter;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AssetTransport implements MultiQueueWriter.PieceListener, PacketListener {
    private static AssetTransport instance;
    /**
     * The application context, used for every MultiQueueWriter lookup.
     */
    private static Context appContext;

    /**
     * Keyed by asset id. An entry is removed only when a file for that id arrives in onPacket.
     */
    private final Map<String, Entry<MmsProto.Pair2>> fetchRequests = new HashMap<>();
    /**
     * Keyed by asset id. An entry is removed only when the peer's text ack for that id arrives.
     */
    private final Map<String, Entry<AssetKey>> setRequests = new HashMap<>();

    /**
     * Set for the whole of resendPending, so a call made while one is running returns at once.
     */
    private boolean syncing = false;

    public static void init(Context context) {
        instance = new AssetTransport();
        appContext = context.getApplicationContext();
    }

    /**
     * Fetch requests are handled first. Set requests are only looked at if the writer queue is
     * empty afterwards, so outgoing files wait behind other traffic. Each map is copied under its
     * lock, and the sends run outside the lock. Entries at -1 are in flight and are skipped. For
     * example, a piece sent at time T holds T + 300000, so it is re-sent by the first call made at
     * or after that time.
     */
    public void resendPending() {
        if (syncing) {
            TransferLogger.info("assetTransport", "it is syncing now, ignore duplicate request.");
            return;
        }

        syncing = true;

        try {
            Collection<Entry<MmsProto.Pair2>> pending;

            synchronized (fetchRequests) {
                pending = new ArrayList<>(fetchRequests.values());
            }

            try {
                for (Entry<MmsProto.Pair2> requestWrapper : pending) {
                    // timeout?
                    if (requestWrapper.timestamp >= 0 && requestWrapper.timestamp <= System.currentTimeMillis()) {
                        MmsProto.Record message = new MmsProto.Record();
                        message.pair = requestWrapper.value;
                        MultiQueueWriter.getInstance(appContext).sendMessage(message);
                    }
                }
            } catch (Exception e) {
                TransferLogger.error("assetTransport", "Send fetch asset request to writer failed.");
            }


            // Returning here leaves the set requests for a later call; the finally block still
            // clears syncing.
            if (!MultiQueueWriter.getInstance(appContext).isQueueEmpty()) {
                return;
            }


            Collection<Entry<AssetKey>> pendingSet;

            synchronized (setRequests) {
                pendingSet = new ArrayList<>(setRequests.values());
            }

            try {
                for (Entry<AssetKey> requestWrapper : pendingSet) {
                    // timeout?
                    if (requestWrapper.timestamp >= 0 && System.currentTimeMillis() >= requestWrapper.timestamp) {
                        MmsProto.Record message = buildSetAssetRequest(requestWrapper.value);
                        BtLog.info("assetTransport", "resend setAssetRequest: " + requestWrapper.value.entry.getId());
                        MultiQueueWriter.getInstance(appContext).sendMessage(message);
                    }
                }
            } catch (Exception e) {
                TransferLogger.error("assetTransport", "Send set asset request to writer failed.");
            }
        } finally {
            syncing = false;
        }
    }

    public static void release() {
        instance = null;
    }

    public static AssetTransport getInstance() {
        return instance;
    }

    /**
     * A record may carry several parts; pair, info and text are each handled on their own, in that
     * order.
     */
    @Override
    public void onPacket(MmsProto.Record record) {
        // Peer asks for an asset.
        if (record.pair != null) {
            MmsProto.Pair2 pair2 = record.pair;

            // The field mapping mirrors sendFetchAsset: value is the package name, extra is the
            // signature and key is the asset id.
            AppKey appKey = AppKey.of(pair2.getValue(), pair2.getExtra());
            String assetId = pair2.getKey();

            AssetKey assetKey = AssetKey.of(appKey, assetId);
            // Answers only if this device holds the asset under the requesting app's key;
            // otherwise the request is just logged.
            if (AssetStore.getInstance().getAssetFile(assetKey) == null) {
                BtLog.warn("assetTransport", "handleFetchAsset: " + assetKey + ", no FD returned, no permission?");
            } else {
                sendSetAsset(assetKey);
            }
        }

        // Peer sent an asset file.
        if (record.info != null) {
            MmsProto.Info info = record.info;

            // The field mapping mirrors buildSetAssetRequest: author is the package, summary is
            // the signature, name is the id and note is the file path.
            AppKey appKey = AppKey.of(info.getAuthor(), info.getSummary());
            String assetId = info.getName();
            TransferLogger.info("assetTransport", "handleSetAsset file: " + info.getNote() + " id: " + assetId + " appkey: " + appKey.packageName);

            // Without a usable path nothing is acked and the fetch entry stays, so resendPending
            // can ask for the asset again.
            if (!info.hasNote()) {
                return;
            }

            File file = new File(info.getNote());
            if (!file.exists()) {
                return;
            }

            TransferLogger.info("assetTransport", "handleSetAsset file size: " + file.length());

            synchronized (fetchRequests) {
                fetchRequests.remove(assetId);
            }

            // The ack goes out before the commit, and the commit's result is not checked before
            // DataItemService is notified.
            sendAckAsset(assetId);

            AssetKey assetKey = AssetKey.of(appKey, assetId);

            AssetStore.getInstance().commitFile(assetKey, file);

            // We have received the asset, notify DataItemService.
            DataItemService.getInstance().onAssetReceived(assetKey);
        }

        // A text part is the peer's ack; removing the entry stops resendPending from sending the
        // file again.
        if (record.text != null) {
            String assetId = record.text.getContent();
            synchronized (setRequests) {
                setRequests.remove(assetId);
            }
        }
    }

    /**
     * The message carries the absolute path of the local file in note, not its bytes. Returns null
     * when the asset file is absent.
     */
    private MmsProto.Record buildSetAssetRequest(AssetKey assetKey) {
        //find file
        File file = AssetStore.getInstance().getAssetFile(assetKey);
        if (file == null) {
            return null;
        }

        MmsProto.Info info = new MmsProto.Info()
                .setName(assetKey.entry.getId())
                .setAuthor(assetKey.appKey.packageName)
                .setSummary(assetKey.appKey.signature)
                .setNote(file.getAbsolutePath());

        MmsProto.Record message = new MmsProto.Record();
        message.info = info;

        return message;
    }

    /**
     * An id already in setRequests is skipped, so repeated fetches from the peer do not queue
     * duplicate transfers. If the writer refuses the message, the entry keeps its creation time,
     * which makes it due at the next resendPending.
     */
    private void sendSetAsset(AssetKey assetKey) {
        MmsProto.Record record = buildSetAssetRequest(assetKey);
        if (record == null) {
            return;
        }

        //send
        try {
            Entry<AssetKey> entry = null;
            if (setRequests.containsKey(assetKey.entry.getId())) {
                BtLog.infof("assetTransport", "skip sending setAssetRequest: %s", assetKey.entry.getId());
                return;
            } else {
                entry = new Entry<>(assetKey);
            }

            if (MultiQueueWriter.getInstance(appContext).sendMessage(record)) {
                entry.timestamp = -1;
            }

            synchronized (setRequests) {
                setRequests.put(assetKey.entry.getId(), entry);
            }

            TransferLogger.info("assetTransport", "Sending SetAsset message for " + assetKey.entry.getId());
        } catch (Exception e) {
            TransferLogger.info("assetTransport", "Send SetAsset request to writer failed.");
        }
    }

    /**
     * Unlike sendSetAsset, there is no duplicate check: a new entry replaces any earlier one for
     * the same id.
     */
    public void sendFetchAsset(AssetKey assetKey) {
        MmsProto.Pair2 pair2 = new MmsProto.Pair2()
                .setKey(assetKey.entry.getId())
                .setValue(assetKey.appKey.packageName)
                .setExtra(assetKey.appKey.signature);

        MmsProto.Record record = new MmsProto.Record();
        record.pair = pair2;

        try {
            Entry<MmsProto.Pair2> entry = new Entry<>(pair2);

            if (MultiQueueWriter.getInstance(appContext).sendMessage(record)) {
                entry.timestamp = -1;
            }

            synchronized (fetchRequests) {
                fetchRequests.put(assetKey.entry.getId(), entry);
            }

            TransferLogger.info("assetTransport", "Sending FetchAsset message for " + assetKey.entry.getId());
        } catch (Exception e) {
            TransferLogger.info("assetTransport", "Send FetchAsset request to writer failed.");
        }
    }

    /**
     * Acks are sent once and are neither tracked nor re-sent.
     */
    private void sendAckAsset(String assetId) {
        MmsProto.Text text = new MmsProto.Text().setContent(assetId);

        MmsProto.Record record = new MmsProto.Record();
        record.text = text;
        try {
            MultiQueueWriter.getInstance(appContext).sendMessage(record);
            TransferLogger.info("assetTransport", "Sending AckAsset message for " + assetId);
        } catch (Exception e) {
            TransferLogger.info("assetTransport", "Send acl asset request to writer failed.");
        }
    }

    /**
     * Arms the resend deadline when the writer reports a piece as sent, for example now + 300000
     * ms. Ids not in the matching map are ignored.
     */
    @Override
    public void onPieceSent(MultiQueueWriter.MessagePieceWrapper.RequestType requestType, String id) {
        if (MultiQueueWriter.MessagePieceWrapper.RequestType.FetchRequest == requestType) {
            synchronized (fetchRequests) {
                Entry<MmsProto.Pair2> fetchEntry = fetchRequests.get(id);
                if (fetchEntry != null) {
                    fetchEntry.timestamp = System.currentTimeMillis() + AssetTransport.ACK_TIMEOUT;
                }
            }
        } else if (MultiQueueWriter.MessagePieceWrapper.RequestType.SetRequest == requestType) {
            synchronized (setRequests) {
                Entry<AssetKey> assetKeyEntry = setRequests.get(id);
                if (assetKeyEntry != null) {
                    assetKeyEntry.timestamp = System.currentTimeMillis() + AssetTransport.ACK_TIMEOUT;
                }
            }
        }
    }

    /**
     * Entries that are in flight print their timestamp of -1 through TimeFormat.
     */
    public void dump(PrintWriter writer) {
        writer.println("AssetTransport state: ");
        synchronized (setRequests) {
            for (Entry<AssetKey> assetKeyEntry : setRequests.values()) {
                writer.printf(Locale.US, "setAssetId=%s, time=%s\n",
                        assetKeyEntry.value.entry.getId(), TimeFormat.format(assetKeyEntry.timestamp));
            }
        }

        synchronized (fetchRequests) {
            for (Entry<MmsProto.Pair2> pair2Entry : fetchRequests.values()) {
                writer.printf(Locale.US, "fetchAssetId=%s, time=%s\n",
                        pair2Entry.value.getKey(), TimeFormat.format(pair2Entry.timestamp));
            }
        }
    }

    /**
     * A new entry holds its creation time, so resendPending treats it as due at once unless the
     * send succeeds and sets -1.
     */
    static class Entry<T> {
        // if timestamp is negative, the message is under communication
        public T value;
        public long timestamp;

        public Entry(T v) {
            value = v;
            timestamp = System.currentTimeMillis();
        }
    }

    // five minutes
    private static final int ACK_TIMEOUT = 1000 * 60 * 5;
}
