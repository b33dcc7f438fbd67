/*
 * Rebuilds a Subscription from a Parcel, reading until the end position from readHeader. Id 1 is a
 * DataSource and id 2 a DataType, each read through its own CREATOR, id 3 is a long interval and
 * id 4 is an int. Other ids are skipped.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Subscription;

public final class SubscriptionCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readHeader(parcel);
        int accuracyMode = 0;
        long interval = 0L;
        com.google.android.gms.fitness.data.DataType datatype = null;
        com.google.android.gms.fitness.data.DataSource datasource = null;
        do
        {
            // The values go to the constructor only after finish has been given the end position.
            // Absent object fields are null and absent numbers are 0.
            if (parcel.dataPosition() >= end)
            {
                ParcelReader.finish(parcel, end);
                return new Subscription(datasource, datatype, interval, accuracyMode);
            }
            int header = parcel.readInt();
            // Casting to char keeps the header's low 16 bits, so 0x00080004 selects field 4.
            switch ((char)header)
            {
                default:
                    ParcelReader.skipUnknown(parcel, header);
                    break;

                case 1: // '\001'
                    datasource = ParcelReader.readTypedObject(parcel, header, DataSource.CREATOR);
                    break;

                case 2: // '\002'
                    datatype = ParcelReader.readTypedObject(parcel, header, DataType.CREATOR);
                    break;

                case 3: // '\003'
                    interval = ParcelReader.readLongField(parcel, header);
                    break;

                case 4: // '\004'
                    accuracyMode = ParcelReader.readIntField(parcel, header);
                    break;
            }
        } while (true);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new Subscription[size];
    }
}
