/*
 * Carries one stored data item record as a wearable event; dispatch builds a DataHolder whose only
 * event is that item, converted by DataItemCodec and typed deleted when the record's flag is set,
 * changed otherwise, and passes it to the listener's onDataChanged.
 */
package speech.sdk;

import android.content.Intent;
import android.os.RemoteException;

import com.torsazo.android.wearable.internal.DataEventParcelable;
import com.torsazo.android.wearable.internal.DataHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A data item was put or deleted.
 */
public class DataChangedEvent extends WearableEvent {
    private final DataItemRecord record;

    public DataChangedEvent(DataItemRecord record, Intent intent) {
        super(intent);
        this.record = record;
    }

    public DataHolder buildDataHolder() {
        List<DataEvent> events = new ArrayList<>();
        events.add(new DataEventParcelable(record.deleted ? DataEventParcelable.TYPE_DELETED
                : DataEventParcelable.TYPE_CHANGED, DataItemCodec.toParcelable(record)));
        return new DataHolder(0, null, events);
    }

    @Override
    public void dispatch(EventListener listener) throws RemoteException {
        listener.onDataChanged(buildDataHolder());
    }
}
