/*
 * Rebuilds a Goal.Recurrence from a Parcel. Ids 1 and 2 supply the two ints passed to its
 * constructor as count and unit, other ids are skipped, and either value defaults to 0 if absent.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.data.Goal;

public final class RecurrenceCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int unit = 0;
        int end = ParcelReader.readHeader(parcel);
        int count = 0;
        do
        {
            // The loop ends only here, once the position reaches the end from readHeader, so the
            // object is built after finish is called.
            if (parcel.dataPosition() >= end)
            {
                ParcelReader.finish(parcel, end);
                return new Goal.Recurrence(count, unit);
            }
            int header = parcel.readInt();
            switch ((char)header)
            {
                default:
                    ParcelReader.skipUnknown(parcel, header);
                    break;

                case 1: // '\001'
                    count = ParcelReader.readIntField(parcel, header);
                    break;

                case 2: // '\002'
                    unit = ParcelReader.readIntField(parcel, header);
                    break;
            }
        } while (true);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new Goal.Recurrence[size];
    }
}
