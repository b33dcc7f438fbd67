/*
 * Rebuilds a RawDataSet from a Parcel, reading fields up to the end position from readHeader. Id 1
 * gives an int, 3 a list of RawDataPoint read through its CREATOR, and 4 a boolean. Id 2 and
 * unknown ids are skipped, and without field 3 the list passed to the constructor is null.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.data.RawDataPoint;
import com.google.android.gms.fitness.data.RawDataSet;

import java.util.ArrayList;

public final class RawDataSetCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readHeader(parcel);
        ArrayList<RawDataPoint> list = null;
        boolean flag = false;
        int sourceIndex = 0;
        while (parcel.dataPosition() < end)
        {
            int header = parcel.readInt();
            // Only the low 16 bits of each header choose the case.
            switch ((char)header)
            {
            default:
                ParcelReader.skipUnknown(parcel, header);
                break;

            case 1: // '\001'
                sourceIndex = ParcelReader.readIntField(parcel, header);
                break;

            case 3: // '\003'
                list = ParcelReader.readTypedList(parcel, header, RawDataPoint.CREATOR);
                break;

            case 4: // '\004'
                flag = ParcelReader.readBooleanField(parcel, header);
                break;
            }
        }
        ParcelReader.finish(parcel, end);
        return new RawDataSet(sourceIndex, list, flag);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new RawDataSet[size];
    }
}
