/*
 * Freezable event that carries a changed data item and an int event type.
 */
package speech.sdk;

import com.torsazo.android.common.data.Freezable;

public interface DataEvent extends Freezable<DataEvent> {
    DataItem getDataItemContent();

    int getEventType();
}
