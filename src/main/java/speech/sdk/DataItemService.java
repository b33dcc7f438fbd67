/*
 * Keeps data items, each a URI, a payload and named asset ids, in DataItemStorage and reports
 * changes. Local puts get a seqId, store their assets in AssetStore, and are saved and sent to the
 * peer through SyncDataTransport. Puts made before the local node is known are buffered and
 * replayed on the next put. Items received from the peer are held in pendingItems until every
 * asset they reference exists on disk; the missing ids are tracked in pendingAssets and fetched
 * through AssetTransport, and onAssetReceived releases the held items. Every save goes through
 * storeAndNotify, which delivers changes either to an MmsHost path listener or as intents queued
 * on WearableService.
 */
package speech.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.DataItemAssetParcelable;
import com.torsazo.wear.util.WearPathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataItemService {
    private static DataItemService instance;
    private static DataItemStorage dataItemStore;
    private static WearableService wearableService;
    /**
     * Supplies the seqId for puts and deletes; setSeqId moves it forward.
     */
    private BlockIdAllocator seqIdGenerator;

    //assets still missing for each received itemRecord
    private Map<String/*key*/, Map<String/* asset id*/, Long /*刷新时间*/>> pendingAssets = new ConcurrentHashMap<String, Map<String, Long>>();
    //store already received dataItemRecord, waiting for the paired assets received
    private Map<String/*key*/, DataItemRecord> pendingItems = new ConcurrentHashMap<String, DataItemRecord>();
    //buffer all the local dataItem put request, until the local node is known
    private List<Pair<AppKey, PutDataRequest>> bufferedItems = new LinkedList<Pair<AppKey, PutDataRequest>>();

    /**
     * The storage and the static service are set before the allocator, which is assigned on the
     * new instance.
     */
    public static void init(WearableService wearableService) {
        dataItemStore = new DataItemStorage(new NodeDatabaseHelper(wearableService));
        instance = new DataItemService();
        DataItemService.wearableService = wearableService;
        instance.seqIdGenerator = new BlockIdAllocator(wearableService);
    }

    public static void release() {
        dataItemStore = null;
        instance = null;
        wearableService = null;
    }

    public static DataItemService getInstance() {
        return instance;
    }

    /**
     * When dataItemRecord received from peer, which hasn't included any assets;
     * OR all the paired assets have been received;
     * only store dataItemRecord when all paired assets have been received;
     */
    public void onDataItemReady(DataItemRecord dataItemRecord) {
        //check if all assets are received
        for (AssetEntry assetEntry : dataItemRecord.content.getAssets().values()) {
            // Built from the record's own app key, so the lookup uses that app's asset directory.
            AssetKey assetKey = new AssetKey(dataItemRecord.appKey, assetEntry);
            File assetFile = AssetStore.getInstance().getAssetFile(assetKey);
            if (assetFile != null) {
                continue;
            }

            //if not received, mark the pending status, until the asset received
            if (!pendingAssets.containsKey(dataItemRecord.getKey())) {
                pendingAssets.put(dataItemRecord.getKey(), new ConcurrentHashMap<String, Long>());
            }
            // Stores the time the asset was marked missing; an id that is already pending gets its
            // time overwritten.
            pendingAssets.get(dataItemRecord.getKey()).put(assetEntry.getId(), System.currentTimeMillis());

            //fetch asset
            AssetTransport.getInstance().sendFetchAsset(assetKey);
        }

        // The key is pending if any asset was missing. A key still pending from an earlier record
        // with the same key also holds this record, which replaces the earlier held item.
        if (pendingAssets.containsKey(dataItemRecord.getKey())) {
            //some pair assets pending
            pendingItems.put(dataItemRecord.getKey(), dataItemRecord);
        } else {
            //no pending asset
            storeAndNotify(dataItemRecord);
        }

        // Runs even when nothing was fetched, so requests whose deadline has passed are flushed.
        AssetTransport.getInstance().resendPending();
    }

    //callback for asset received
    protected void onAssetReceived(AssetKey assetKey) {
        //do nothing when no pending asset;
        Set<String> readyItems = new HashSet<String>();
        // Matching uses only the asset id, not the app key. For example, an item waiting on {a, b}
        // keeps waiting after a arrives, and is stored once b arrives and the map is empty. Keys
        // are collected and removed after the loop.
        for (String key : pendingAssets.keySet()) {
            if (pendingAssets.get(key).containsKey(assetKey.entry.getId())) {
                TransferLogger.info("DataItemService", "Receive the asset in " + pendingAssets.get(key)
                        + " of the dataItem " + pendingItems.get(key));
                pendingAssets.get(key).remove(assetKey.entry.getId());
            }

            if (!pendingAssets.get(key).isEmpty()) {
                continue;
            }

            if (pendingItems.containsKey(key)) {
                storeAndNotify(pendingItems.get(key));
                pendingItems.remove(key);
            }
            readyItems.add(key);
        }

        for (String key : readyItems) {
            pendingAssets.remove(key);
        }
    }

    /**
     * A zero expiration is left unchanged; any other value is reset to elapsedRealtime plus
     * DEFAULT_SYNC_DEADLINE. The item is saved before listeners hear of it.
     */
    private void storeAndNotify(DataItemRecord dataItemRecord) {
        if (dataItemRecord.content.getExpiration() != 0) {
            //reset a non-zero expiration relative to the current time
            dataItemRecord.content.setExpiration(SystemClock.elapsedRealtime()
                    + PutDataRequest.DEFAULT_SYNC_DEADLINE);
        }
        dataItemStore.saveDataItem(dataItemRecord);
        notifyListeners(dataItemRecord);
    }

    public List<DataItemRecord> getAllDataItems() {
        return dataItemStore.getAllDataItems();
    }

    public List<AssetKey> getAllAssets() {
        return AssetStorage.getInstance().getAllRecords();
    }

    /**
     * A URI authority names the node that owns the item and is removed, so the stored URI has no
     * authority and the node id is kept separately. For example, a URI with authority "n1" and
     * path "/a" is stored without "n1", and nodeId is "n1". A URI without an authority uses the
     * local node id.
     */
    private DataItemRecord putDataItemInternal(AppKey appKey, PutDataRequest request) {
        //construct DataItemRecord
        DataItemRecord record = new DataItemRecord(appKey);
        record.seqId = seqIdGenerator.nextId();

        if (DebugConfig.debugEnabled) {
            BtLog.info("DataItemService", "DataItemService.setDataItem: " + request + ", seqId:" + record.seqId);
        }

        record.deleted = false;
        Uri uri = request.getUri();
        String nodeId = NodeService.getLocalNodeId();
        if (!TextUtils.isEmpty(uri.getAuthority())) {
            nodeId = uri.getAuthority();

            Uri.Builder builder = uri.buildUpon();
            builder.authority(null);
            uri = builder.build();
            if (DebugConfig.debugEnabled) {
                BtLog.info("DataItemService", "nodeId: " + nodeId + ", newUri: " + uri);
            }
        }
        record.nodeId = nodeId;

        DataItemContent content = new DataItemContent(uri.toString(), request.getSyncDeadline());
        content.setData(request.getData());

        //store asset files; write asset id back to DataItemContent
        for (String keyName : request.getAssets().keySet()) {
            Asset asset = request.getAsset(keyName);
            // Assets for which putAsset returns null are left out of the content.
            String assetId = AssetStore.getInstance().putAsset(appKey, asset);
            if (assetId != null) {
                content.putAsset(keyName, new DataItemAssetParcelable(1, assetId, keyName));
            }
        }

        // The item is saved locally before it is sent to the peer.
        record.content = content;

        //store, and notify listeners
        storeAndNotify(record);

        //resend pending asset requests, then send dataItem to peer
        AssetTransport.getInstance().resendPending();

        SyncDataTransport.getInstance().sendDataItem(record);
        return record;
    }

    /**
     * Without NodeService, or while the local node is unknown, the caller gets an empty
     * placeholder record. In the second case the request is also buffered. Once the node is known,
     * buffered requests are replayed in their original order before the current one.
     */
    public final DataItemRecord putDataItem(AppKey appKey, PutDataRequest request) {
        if (NodeService.getInstance() == null) {
            return new DataItemRecord(appKey);
        }

        synchronized (bufferedItems) {
        if (NodeService.getLocalNode() == null) {
            bufferedItems.add(new Pair<AppKey, PutDataRequest>(appKey, request));
            return new DataItemRecord(appKey);
        }

        if (!bufferedItems.isEmpty()) {
            TransferLogger.info("DataItemService", "Save buffered dataItem " + bufferedItems.size());
            for (Pair<AppKey, PutDataRequest> pair : bufferedItems) {
                putDataItemInternal(pair.first, pair.second);
            }
            bufferedItems.clear();
        }
        }

        // The current request is processed outside the lock on bufferedItems.
        return putDataItemInternal(appKey, request);
    }

    /**
     * Needs a node id in the authority; without one it returns null rather than searching.
     */
    public final DataItemRecord getDataItem(AppKey appKey, Uri uri) {
        if (uri == null) {
            return null;
        }

        String nodeId = uri.getAuthority();
        if (TextUtils.isEmpty(nodeId)) {
            return null;
        }

        Uri.Builder builder = uri.buildUpon();
        builder.authority(null);
        uri = builder.build();

        return dataItemStore.getDataItem(appKey, uri.toString(), nodeId);
    }

    /**
     * Works in three modes: a null URI returns all of the package's items, a URI without an
     * authority is matched by name, and a URI with a node id returns at most one item.
     */
    public final List<DataItemRecord> getDataItems(AppKey appKey, Uri uri) {
        if (uri == null) {
            // Wildcards, get all.
            return dataItemStore.getDataItemsByPackage(appKey);
        }

        String nodeId = uri.getAuthority();
        if (TextUtils.isEmpty(nodeId)) {
            //使用通配符匹配
            return dataItemStore.getDataItemsByName(appKey, uri.toString());
        }

        Uri.Builder builder = uri.buildUpon();
        builder.authority(null);
        uri = builder.build();

        List<DataItemRecord> result = new ArrayList<DataItemRecord>();
        DataItemRecord dataItemRecord = dataItemStore.getDataItem(appKey, uri.toString(), nodeId);
        if (dataItemRecord != null) {
            result.add(dataItemRecord);
        }
        return result;
    }

    /**
     * All matched records share one new seqId. Each becomes a tombstone (deleted, with data and
     * assets cleared) that is saved, reported and sent rather than removed. No seqId is used up
     * when nothing matches.
     */
    public final int deleteDataItems(AppKey appKey, Uri uri) {
        synchronized (this) {
            List<DataItemRecord> list = getDataItems(appKey, uri);
            if (list == null || list.size() == 0) {
                return 0;
            }

            long seqId = seqIdGenerator.nextId();
            TransferLogger.info("DataItemService", "DataItemService.deleteDataItem: " + uri + ", seqId:" + seqId);
            for (DataItemRecord record : list) {
                record.deleted = true;
                record.seqId = seqId;
                record.content.setData(null);
                record.content.clear();

                //store; and notify listener
                storeAndNotify(record);

                SyncDataTransport.getInstance().sendDataItem(record);
            }
            return list.size();
        }
    }

    //notify local listeners of a stored DataItemRecord
    private void notifyListeners(DataItemRecord dataItemRecord) {
        // Only the path is used for matching, so delivery ignores the node.
        String path = Uri.parse(dataItemRecord.content.getUri()).getPath();
        // This event has no intent; it is used only for direct listener delivery.
        DataChangedEvent event = new DataChangedEvent(dataItemRecord, null);

        // apply for special system package

        if (AppWhitelist.isSystemPackage(dataItemRecord.appKey.packageName)) {
            // deliver directly to MmsHost listeners
            if (MmsHost.dataListeners.containsKey(path)) {
                // Delivery to a listener happens only for an exact path match; otherwise the
                // system package falls through to the broadcast below.
                MmsHost.dataListeners.get(path).onDataChanged(new DataEventBuffer(event.buildDataHolder()));
                return;
            }
        }

        AppKey appKey = dataItemRecord.appKey;
        String action = "com.torsazo.android.wearable.DATA_CHANGED";

        // One intent is built per matching app and limited to that package, with a fresh event
        // queued for each.
        for (AppKey target : WearableService.getMatchingApps(wearableService, path, appKey, action)) {
            Intent intent = new Intent(action, WearPathUtils.wearUri("", path))
                    .setPackage(target.packageName);
            event = new DataChangedEvent(dataItemRecord, intent);

            wearableService.queueEventAndNotify(wearableService, target, event);
        }
    }

    /**
     * Forwards to the allocator's advanceTo.
     */
    public void setSeqId(long seqId) {
        seqIdGenerator.advanceTo(seqId);
    }
}
