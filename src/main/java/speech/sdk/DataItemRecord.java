package speech.sdk;

import java.util.Comparator;

/**
 * A data item as the service stores and syncs it: owning app, source node, sequence id (the
 * order of changes both sides sync by), deleted flag and content.
 */
public class DataItemRecord {
    public final AppKey appKey;
    public long seqId;
    public boolean deleted;
    public String nodeId;
    public DataItemContent content;

    public DataItemRecord(AppKey appKey) {
        this.appKey = appKey;
    }

    /**
     * Identifies the item across its versions: app, node and uri.
     */
    public String getKey() {
        return appKey.packageName + "|" + appKey.signature + "|" + nodeId + "|"
                + (content == null ? null : content.getUri());
    }

    @Override
    public String toString() {
        return "DataItemRecord[" + appKey.packageName + ", node=" + nodeId + ", seqId=" + seqId
                + ", deleted=" + deleted + ", " + content + "]";
    }

    public static class RecordComparator implements Comparator<DataItemRecord> {
        @Override
        public int compare(DataItemRecord a, DataItemRecord b) {
            return Long.compare(a.seqId, b.seqId);
        }
    }
}
