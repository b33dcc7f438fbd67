/*
 * Rebuilds a Session from a Parcel, reading fields until the end position from readHeader and then
 * passing all eight values to the constructor. Ids 1 and 2 are longs, 3 to 5 are strings, 7 is an
 * int, 8 is a zzb read through its CREATOR and 9 is a boxed Long. Id 6 and any unknown id are
 * skipped.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.zzb;

public final class SessionCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readHeader(parcel);
        int activityType = 0;
        zzb application = null;
        // This is a Long rather than a long, so a missing field 9 reaches the constructor as null
        // instead of 0.
        Long activeTime = null;
        String description = null;
        String identifier = null;
        String name = null;
        long endTime = 0L;
        long startTime = 0L;
        while (parcel.dataPosition() < end)
        {
            int header = parcel.readInt();
            // Narrowing to char keeps the low 16 bits, so a header of 0x00040009 selects field 9.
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
                    name = ParcelReader.readStringField(parcel, header);
                    break;

                case 4: // '\004'
                    identifier = ParcelReader.readStringField(parcel, header);
                    break;

                case 5: // '\005'
                    description = ParcelReader.readStringField(parcel, header);
                    break;

                case 7: // '\007'
                    activityType = ParcelReader.readIntField(parcel, header);
                    break;

                case 8: // '\b'
                    application = ParcelReader.readTypedObject(parcel, header, zzb.CREATOR);
                    break;

                case 9: // '\t'
                    activeTime = ParcelReader.readLongObject(parcel, header);
                    break;
            }
        }
        ParcelReader.finish(parcel, end);
        // The constructor takes the values in field-id order, with no value for id 6.
        return new Session(startTime, endTime, name, identifier, description, activityType, application, activeTime);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new Session[size];
    }
}
