/*
 * Rebuilds a Bucket from a Parcel by walking field headers up to the end position returned by
 * readHeader, storing each recognised field and skipping the rest with skipUnknown. Fields 1 and 2
 * are the two long times, 3 is a nested Session read through its own CREATOR, 4 and 6 are ints, 5
 * is a typed list of DataSet and 7 is a boolean. Absent fields stay 0, false or null.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;

public final class BucketCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readHeader(parcel);
        long startTime = 0L;
        ArrayList<DataSet> dataSets = null;
        int activity = 0;
        int bucketType = 0;
        Session session = null;
        long endTime = 0L;
        boolean flag = false;
        while (parcel.dataPosition() < end) 
        {
            int header = parcel.readInt();
            // The header is narrowed to its low 16 bits for the switch, and if a field id appears
            // twice the later value overwrites the earlier one.
            switch ((char)header)
            {
                default:
                    ParcelReader.skipUnknown(parcel, header);
                    break;

                case 1: // '\001'
                    startTime = ParcelReader.readLongField(parcel, header);
                    break;

                case 2: // '\002'
                    endTime = ParcelReader.readLongField(parcel, header);
                    break;

                case 3: // '\003'
                    session = ParcelReader.readTypedObject(parcel, header, Session.CREATOR);
                    break;

                case 4: // '\004'
                    activity = ParcelReader.readIntField(parcel, header);
                    break;

                case 5: // '\005'
                    dataSets = ParcelReader.readTypedList(parcel, header, DataSet.CREATOR);
                    break;

                case 6: // '\006'
                    bucketType = ParcelReader.readIntField(parcel, header);
                    break;

                case 7: // '\007'
                    flag = ParcelReader.readBooleanField(parcel, header);
                    break;
            }
        }
        ParcelReader.finish(parcel, end);
        // Constructor order differs from read order: endTime from field 2 goes before the Session,
        // and bucketType from field 6 comes after the list from field 5.
        return new Bucket(startTime, endTime, session, activity, dataSets, bucketType, flag);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new Bucket[size];
    }
}
