/*
 * Runs asset garbage collection on a Handler. Each pass gathers the asset keys referenced by every
 * data item not flagged deleted, subtracts them from all assets DataItemService knows, passes the
 * rest to AssetStore.collectGarbage, and then asks AssetTransport to resend pending transfers. The
 * first pass runs 60 seconds after scheduleGc, and each pass reposts itself one hour later.
 */
package speech.sdk;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

// Periodically removes assets no longer referenced by any live data item.
public class GcHandler extends Handler {
    private static long retentionMillis = 3600000L;
    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * loads this class.
     */
    private static GcHandler instance = new GcHandler();
    /**
     * Reposts through GcHandler.instance as it stands at run time, so after resetInstance later
     * passes go to the new handler.
     */
    private static Runnable gcTask = new Runnable() {
        @Override
        public void run() {
            GcHandler.runGc();
            GcHandler.instance.postDelayed(this, GcHandler.retentionMillis);
        }
    };

    /**
     * Each call posts another self-repeating chain.
     */
    public static void scheduleGc() {
        instance.postDelayed(gcTask, 60000L);
    }

    public static void resetInstance() {
        instance = new GcHandler();
    }

    private static void runGc() {
        List retainedAssets = collectRetainedAssets();
        List allAssets = DataItemService.getInstance().getAllAssets();
        HashSet redundantAssets = new HashSet();
        redundantAssets.addAll(allAssets);
        redundantAssets.removeAll(retainedAssets);
        TransferLogger.log("GcHandler", "exist asset refs: " + allAssets + ", retain asset refs: " + retainedAssets + ", remove asset refs: " + redundantAssets);
        AssetStore.getInstance().collectGarbage(redundantAssets);
        AssetTransport.getInstance().resendPending();
    }

    private static List<AssetKey> collectRetainedAssets() {
        List<AssetKey> retainedAssets = new ArrayList<>();

        for (DataItemRecord dataItemRecord : DataItemService.getInstance().getAllDataItems()) {
            if(dataItemRecord.deleted) {
                continue;
            }
            Map<String, AssetEntry> assets = dataItemRecord.content.getAssets();
            for (String dataItemAssetKey : assets.keySet()) {
                retainedAssets.add(new AssetKey(dataItemRecord.appKey, assets.get(dataItemAssetKey)));
            }
        }

        return retainedAssets;
    }
}
