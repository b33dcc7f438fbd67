/*
 * Buffer of data items that also serves as an API result. One constructor takes the items and the
 * status from a DataHolder and replaces a null item list with an empty one. The other constructor
 * wraps only a status and starts with an empty list.
 */
package speech.sdk;

import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.data.DataBuffer;
import com.torsazo.android.wearable.internal.DataHolder;

import java.util.ArrayList;

public class DataItemBuffer extends DataBuffer<DataItem> implements Result {
    private final Status status;

    public DataItemBuffer(DataHolder dataHolder) {
        super(dataHolder);
        this.status = new Status(dataHolder.getStatusCode());
        this.list = dataHolder.getDataItems();
        if (this.list == null) {
            this.list = new ArrayList<>();
        }
    }

    public DataItemBuffer(Status status) {
        this.status = status;
        this.list = new ArrayList<>();
    }

    @Override
    public Status getStatus() {
        return this.status;
    }
}
