/*
 * Rebuilds a zzb from a Parcel that holds two strings under id 1 and id 3, read until the end
 * position from readHeader. Id 2 and other ids are skipped.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.data.zzb;

public final class StringPairCreator implements Parcelable.Creator {


    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readHeader(parcel);
        String second = null;
        String first = null;
        do
        {
            if (parcel.dataPosition() >= end)
            {
                ParcelReader.finish(parcel, end);
                // Field 1 goes first and field 3 second, even though second is declared first, and
                // either stays null if missing.
                return new zzb(first, second);
            }
            int header = parcel.readInt();
            // If an id repeats, its last value wins.
            switch ((char)header)
            {
                default:
                    ParcelReader.skipUnknown(parcel, header);
                    break;

                case 1: // '\001'
                    first = ParcelReader.readStringField(parcel, header);
                    break;

                case 3: // '\003'
                    second = ParcelReader.readStringField(parcel, header);
                    break;
            }
        } while (true);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new zzb[size];
    }
}
