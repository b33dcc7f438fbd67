/*
 * Rebuilds a DataPoint from a Parcel, reading fields by id until the end position from readHeader
 * and then passing all seven values to the DataPoint constructor. Fields 1 and 6 are DataSource
 * objects read through DataSource.CREATOR, 5 is a Value array, and 3, 4, 7 and 8 are longs. Id 2
 * and any unknown id are skipped, and missing fields stay null or 0.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.Value;

public final class DataPointCreator
    implements Parcelable.Creator
{

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readHeader(parcel);
        DataSource datasource = null;
        DataSource originalSource = null;
        long insertionTime = 0L;
        long startTime = 0L;
        Value values[] = null;
        long timestamp = 0L;
        long rawTimestamp = 0L;
        while (parcel.dataPosition() < end) 
        {
            int header = parcel.readInt();
            // The switch uses only the low 16 bits of the header, so a header of 0x00080005
            // selects field 5, the Value array.
            switch ((char)header)
            {
                default:
                    ParcelReader.skipUnknown(parcel, header);
                    break;

                case 1: // '\001'
                    datasource = ParcelReader.readTypedObject(parcel, header, DataSource.CREATOR);
                    break;

                case 3: // '\003'
                    timestamp = ParcelReader.readLongField(parcel, header);
                    break;

                case 4: // '\004'
                    startTime = ParcelReader.readLongField(parcel, header);
                    break;

                case 5: // '\005'
                    values = ParcelReader.readTypedArray(parcel, header, Value.CREATOR);
                    break;

                case 6: // '\006'
                    originalSource = ParcelReader.readTypedObject(parcel, header, DataSource.CREATOR);
                    break;

                case 7: // '\007'
                    rawTimestamp = ParcelReader.readLongField(parcel, header);
                    break;

                case 8: // '\b'
                    insertionTime = ParcelReader.readLongField(parcel, header);
                    break;
            }
        }
        ParcelReader.finish(parcel, end);
        // Argument order is not read order: timestamp from field 3 comes before startTime from
        // field 4, and the longs from fields 7 and 8 come last.
        return new DataPoint(datasource, timestamp, startTime, values, originalSource, rawTimestamp, insertionTime);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new DataPoint[size];
    }
}
