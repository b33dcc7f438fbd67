/*
 * Synchronises data items with the peer using sequence ids. sendSyncStartRequest sends the highest
 * sequence id received from the peer. When such a request arrives, onPacket picks local items with
 * a higher id that came from this node or the first connected node, and the DataSend thread sends
 * them in RecordComparator order. Each incoming data item document raises the stored remote
 * sequence id, kept in preferences under the local node id, and is then handed to DataItemService.
 * init must run before getInstance, and release stops the sending thread.
 */
package speech.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torsazo.android.transport.MultiQueueWriter;
import com.torsazo.android.wearable.WearableService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SyncDataTransport implements Handler.Callback, PacketListener {
    /**
     * Bound to the DataSend thread; every outgoing data item is built and sent there, in the order
     * it was posted.
     */
    private Handler handler;
    private static SyncDataTransport instance;

    private String localNodeId;
    private SharedPreferences prefs;
    /**
     * Highest sequence id received from the peer, cached from preferences.
     */
    private long remoteSeqId;
    private static Context context;

    public static void init(WearableService wearableService) {
        instance = new SyncDataTransport(wearableService);
        context = wearableService.getApplicationContext();
    }

    public static void release() {
        // Requires init to have run, since instance is used directly.
        instance.quit2();
        instance = null;
    }

    public static SyncDataTransport getInstance() {
        return instance;
    }

    public SyncDataTransport(WearableService wearableService) {
        prefs = wearableService.getSharedPreferences("torsazo_wearable_data", Context.MODE_PRIVATE);
        HandlerThread handlerThread = new HandlerThread("DataSend");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    public void quit2() {
        handler.getLooper().quit();
    }

    @Nullable
    private String getLocalNodeId() {
        // Once found, the id is cached; while the local node is unset it stays null and is looked
        // up again on the next call.
        if (TextUtils.isEmpty(localNodeId)) {
            localNodeId = NodeService.getLocalNodeId();
        }
        return localNodeId;
    }

    private long getRemoteSeqId() {
        // Reload the persisted sequence id while the cached value is not initialised.
        if (remoteSeqId < 1001L) {
            String localNodeId = getLocalNodeId();
            if (DebugConfig.debugEnabled) {
                BtLog.debug("DataTransport", "remoteSeqId: " + localNodeId);
            }
            // A missing key gives 0, which asks the peer for every item that is not deleted. A
            // stored value of 500 is reread on every call because it stays below 1001.
            remoteSeqId = prefs.getLong(localNodeId, 0L);
        }
        return remoteSeqId;
    }

    public void sendSyncStartRequest() {
        long seqId;
        synchronized (this) {
            seqId = getRemoteSeqId();
            if (DebugConfig.debugEnabled) {
                BtLog.debug("SyncDataTransport", "send the sync start request " + seqId + " from " + NodeService.getLocalNodeId());
            }
            MmsProto.Timestamp2 timestamp = new MmsProto.Timestamp2();
            timestamp.setTime(seqId);

            MmsProto.Record record = new MmsProto.Record();
            record.timestamp = timestamp;
            record.setKind(6);

            MultiQueueWriter.getInstance(context).sendMessage(record);
        }
    }

    @Override
    public void onPacket(MmsProto.Record packet) {
        if (packet.timestamp != null) {
            // The peer's highest known sequence id; only items above it are candidates.
            long time = packet.timestamp.getTime();
            if (DebugConfig.debugEnabled) {
                TransferLogger.debug("SyncDataTransport", "receive the sync start request " + time);
            }
            List<DataItemRecord> returnList = new ArrayList<>();
            synchronized (this) {
                List<DataItemRecord> allDataItems = DataItemService.getInstance().getAllDataItems();
                if (DebugConfig.debugEnabled) {
                    BtLog.debug("SyncDataTransport", "found " + allDataItems.size() + " total dataItems");
                }

                List<Node2> nodes = NodeService.getInstance().getNodes();
                String connectedNodeId;
                // With no connected node, items are matched only against the local id and an empty
                // id.
                if (nodes.isEmpty()) {
                    connectedNodeId = "";
                } else {
                    connectedNodeId = nodes.get(0).getId();
                }
                String localNodeId = getLocalNodeId();

                if (DebugConfig.debugEnabled) {
                    BtLog.debug("SyncDataTransport", "connectedNodeId: " + connectedNodeId + ", localNodeId: " + localNodeId);
                }

                for (DataItemRecord dataItemRecord : allDataItems) {
                    if (dataItemRecord.seqId > time) {
                        // A peer reporting 0 has no items, so deleted items are skipped rather
                        // than sent.
                        if (time == 0L && dataItemRecord.deleted) {
                            if (DebugConfig.debugEnabled) {
                                BtLog.debug("SyncDataTransport", "remote no data, ignore deleted date item " + dataItemRecord.content.getUri());
                            }
                        } else {
                            // Items that came from any other node are not passed on.
                            if (dataItemRecord.nodeId.equals(localNodeId) || dataItemRecord.nodeId.equals(connectedNodeId)) {
                                returnList.add(dataItemRecord);
                            } else {
                                if (DebugConfig.debugEnabled) {
                                    BtLog.debug("SyncDataTransport", "ignore the data item " + dataItemRecord.content.getUri() + " with source id " + dataItemRecord.nodeId);
                                }
                            }
                        }
                    }
                }
            }
            if (DebugConfig.debugEnabled) {
                BtLog.debug("SyncDataTransport", "found " + returnList.size() + " dataItems greater than receivedSeqId of " + time);
            }
            // Sending happens on the DataSend thread after the lock is released; an empty result
            // sends nothing.
            if (returnList.size() > 0) {
                handler.obtainMessage(1, returnList).sendToTarget();
            }
        }
        if (packet.document != null) {
            MmsProto.Document document = packet.document;
            long seqId = getRemoteSeqId();
            long updated = document.getUpdated();
            if (DebugConfig.debugEnabled) {
                BtLog.debug("RecvDataTransport", String.format(Locale.US, "Receive the set data item request, remoteSeqId=%d, seqId=%d, uri=%s", seqId, updated, document.getUrl()));
            }
            // The stored id only grows: a remote id of 120 and a document id of 90 keep 120, while
            // a document id of 150 moves it to 150.
            long max2 = Math.max(seqId, updated);
            String localNodeId2 = getLocalNodeId();
            if (DebugConfig.debugEnabled) {
                BtLog.debug("RecvDataTransport", "update remoteSeqId=" + max2 + ", localNodeId=" + localNodeId2);
            }
            // Saved under the local node id, which is the same key getRemoteSeqId reads.
            prefs.edit().putLong(localNodeId2, max2).apply();

            remoteSeqId = max2;
            DataItemService.getInstance().setSeqId(max2);

            DataItemService.getInstance().onDataItemReady(DataItemCodec.fromProto(document));
        }
    }

    /**
     * Queues one item for the DataSend thread, so it is sent after any sync batch already posted.
     */
    public final void sendDataItem(DataItemRecord dataItemRecord) {
        handler.obtainMessage(2, dataItemRecord).sendToTarget();
    }

    private final void sendDataItemRecord(DataItemRecord dataItemRecord) {
        if (DebugConfig.debugEnabled) {
            BtLog.debug("SendDataTransport", "sendDataItemRecord, seqId=" + dataItemRecord.seqId + ", uri=" + dataItemRecord.content.getUri());
        }
        MmsProto.Document document = new MmsProto.Document();
        // The item array is sized from the asset map and filled in the map's iteration order.
        document.items = new MmsProto.Item[dataItemRecord.content.getAssets().size()];
        int i = 0;
        for (AssetEntry assetEntry : dataItemRecord.content.getAssets().values()) {
            MmsProto.Item item2 = new MmsProto.Item();
            item2.setValue(assetEntry.getId());
            item2.setKey(assetEntry.getDataItemKey());
            document.items[i] = item2;
            i++;
        }
        // The receiving onPacket reads updated as the sequence id, so seqId must be set here for
        // the peer's counter to advance.
        document.setPublished(dataItemRecord.deleted)
                .setAuthor(dataItemRecord.appKey.packageName)
                .setSummary(dataItemRecord.appKey.signature)
                .setUrl(dataItemRecord.content.getUri())
                .setUpdated(dataItemRecord.seqId)
                .setName(dataItemRecord.nodeId)
                .setSize(dataItemRecord.content.getExpiration());
        if (dataItemRecord.content.getData() != null) {
            document.setData(dataItemRecord.content.getData());
        }
        MmsProto.Record record2 = new MmsProto.Record();
        record2.document = document;
        record2.setKind(7);
        MultiQueueWriter.getInstance(context).sendMessage(record2);
    }

    @Override
    public boolean handleMessage(Message message) {
        // what 1 carries a sync batch from onPacket, which is sorted before sending; what 2
        // carries one item from sendDataItem.
        if (message.what == 1) {
            ArrayList<DataItemRecord> arrayList = (ArrayList) message.obj;
            if (DebugConfig.debugEnabled) {
                BtLog.debug("SyncDataTransport", "sync start: " + arrayList.size());
            }
            Collections.sort(arrayList, new DataItemRecord.RecordComparator());
            for (DataItemRecord dataItemRecord : arrayList) {
                sendDataItemRecord(dataItemRecord);
            }
            if (DebugConfig.debugEnabled) {
                BtLog.debug("SyncDataTransport", "sync done");
            }
            return true;
        } else if (message.what == 2) {
            sendDataItemRecord((DataItemRecord) message.obj);
            return true;
        } else {
            return false;
        }
    }
}
