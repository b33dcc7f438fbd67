/*
 * Buffer of data events built from a DataHolder that also serves as an API result, with its status
 * taken from the holder's status code. A null event list becomes an empty one, so callers can
 * iterate without checking.
 */
package speech.sdk;

import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.data.DataBuffer;
import com.torsazo.android.wearable.internal.DataHolder;

import java.util.ArrayList;

public class DataEventBuffer extends DataBuffer<DataEvent> implements Result {
    private Status status;

    public DataEventBuffer(DataHolder dataHolder) {
        super(dataHolder);
        this.status = new Status(dataHolder.getStatusCode());
        this.list = dataHolder.getDataEvents();
        if (this.list == null) {
            this.list = new ArrayList<>();
        }
    }

    @Override
    public Status getStatus() {
        return this.status;
    }
}
