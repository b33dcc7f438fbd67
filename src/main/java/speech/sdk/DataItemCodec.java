/*
 * Converts data item records to and from their stored protobuf form, and into the parcelable
 * handed to clients. The proto fields carry record fields under other names: author and summary
 * hold the package name and signature, updated the sequence id, published the deleted flag, name
 * the node id, url the content uri and size the expiration. Each proto item pairs an asset id
 * (value) with its data item key (key). DataItemStorage writes the output of encodeDataItem and
 * reads rows back with decodeDataItem.
 */
package speech.sdk;

import android.net.Uri;
import android.os.Bundle;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.torsazo.android.wearable.internal.DataItemAssetParcelable;
import com.torsazo.android.wearable.internal.DataItemParcelable;

import java.util.Iterator;

public class DataItemCodec {
    /**
     * Returns null when the bytes are not a valid document.
     */
    public static DataItemRecord decodeDataItem(byte[] blob) {
        DataItemRecord record = null;

        try {
            record = fromProto(MmsProto.Document.parseFrom(blob));
            return record;
        } catch (InvalidProtocolBufferNanoException e) {
            return record;
        }
    }

    public static DataItemRecord fromProto(MmsProto.Document macsProtoData) {
        AppKey app = AppKey.of(macsProtoData.getAuthor(), macsProtoData.getSummary());
        DataItemRecord record = new DataItemRecord(app);
        record.seqId = macsProtoData.getUpdated();
        record.deleted = macsProtoData.isPublished();
        record.nodeId = macsProtoData.getName();
        DataItemContent content = new DataItemContent(macsProtoData.getUrl(), macsProtoData.getSize());
        if(macsProtoData.getData() != null) {
            content.setData(macsProtoData.getData());
        }

        MmsProto.Item[] items = macsProtoData.items;
        int length = items.length;

        for(int i = 0; i < length; ++i) {
            MmsProto.Item protoItem = items[i];
            // Each stored item becomes an asset parcelable built from its id and data item key,
            // and is stored in the content under that key.
            DataItemAssetParcelable assetParcelable = new DataItemAssetParcelable(1, protoItem.getValue(), protoItem.getKey());
            content.putAsset(protoItem.getKey(), assetParcelable);
        }

        record.content = content;
        return record;
    }

    public static byte[] encodeDataItem(DataItemRecord record) {
        MmsProto.Document data = new MmsProto.Document();
        // The array is sized to the asset count and filled in iteration order, with the index
        // advancing once per asset.
        data.items = new MmsProto.Item[record.content.getAssets().size()];
        int index = 0;

        for(Iterator iterator = record.content.getAssets().values().iterator(); iterator.hasNext(); ++index) {
            AssetEntry asset = (AssetEntry)iterator.next();
            MmsProto.Item protoItem = new MmsProto.Item();
            protoItem.setValue(asset.getId());
            protoItem.setKey(asset.getDataItemKey());
            data.items[index] = protoItem;
        }

        data.setPublished(record.deleted).setAuthor(record.appKey.packageName).setSummary(record.appKey.signature).setUrl(record.content.getUri()).setUpdated(record.seqId).setName(record.nodeId).setSize(record.content.getExpiration());
        if(record.content.getData() != null) {
            data.setData(record.content.getData());
        }

        return ProtoMessage.toByteArray(data);
    }

    public static DataItemParcelable toParcelable(DataItemRecord record) {
        if(record == null) {
            return null;
        } else if(record.content == null) {
            return null;
        } else {
            Bundle data = new Bundle();
            Iterator iterator = record.content.getAssets().keySet().iterator();

            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                // Each asset is cast to DataItemAssetParcelable before it goes into the bundle.
                data.putParcelable(key, (DataItemAssetParcelable)record.content.getAsset(key));
            }

            // When the record has a node id, it replaces the authority of the stored uri;
            // otherwise the stored authority stays.
            Uri.Builder builder = Uri.parse(record.content.getUri()).buildUpon();
            if(record.nodeId != null) {
                builder.authority(record.nodeId);
            }

            return new DataItemParcelable(1, builder.build(), data, record.content.getData());
        }
    }
}
