/*
 * Rebuilds a zzae from a Parcel that holds a Session under id 1 and a DataSet under id 2, each
 * read through its class's CREATOR. Other ids are skipped, and an absent field is passed as null.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.zzae;

public final class SessionDataSetCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readHeader(parcel);
        Session session = null;
        DataSet dataset = null;
        do
        {
            // Reaching the end position from readHeader is the only exit, and finish runs before
            // the object is built.
            if (parcel.dataPosition() >= end)
            {
                ParcelReader.finish(parcel, end);
                return new zzae(session, dataset);
            }
            int header = parcel.readInt();
            // The low 16 bits of the header pick the field.
            switch ((char)header)
            {
                default:
                    ParcelReader.skipUnknown(parcel, header);
                    break;

                case 1: // '\001'
                    session = ParcelReader.readTypedObject(parcel, header, Session.CREATOR);
                    break;

                case 2: // '\002'
                    dataset = ParcelReader.readTypedObject(parcel, header, DataSet.CREATOR);
                    break;
            }
        } while (true);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new zzae[size];
    }

}
