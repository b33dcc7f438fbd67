/*
 * Rebuilds a Value from a Parcel by reading field headers until the end position from readHeader,
 * then passing eight values to the constructor in field-id order. Id 1 is an int, 2 a boolean, 3 a
 * float, 4 a string, 5 a Bundle, and 6 to 8 are int, float and byte arrays. Unknown ids are
 * skipped.
 */
package speech.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.data.Value;

public final class ValueCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readHeader(parcel);
        // Fields that never appear keep these defaults: 0 for the int and the float, false for the
        // boolean, and null for the string, the Bundle and the arrays.
        float floatValue = 0.0F;
        String stringValue = null;
        Bundle bundle = null;
        byte bytes[] = null;
        float floats[] = null;
        int ints[] = null;
        int format = 0;
        boolean flag = false;
        while (parcel.dataPosition() < end) 
        {
            int header = parcel.readInt();
            // The low 16 bits of the header choose the case, and a repeated id overwrites the
            // earlier value.
            switch ((char)header)
            {
                default:
                    ParcelReader.skipUnknown(parcel, header);
                    break;

                case 1: // '\001'
                    format = ParcelReader.readIntField(parcel, header);
                    break;

                case 2: // '\002'
                    flag = ParcelReader.readBooleanField(parcel, header);
                    break;

                case 3: // '\003'
                    floatValue = ParcelReader.readFloatField(parcel, header);
                    break;

                case 4: // '\004'
                    stringValue = ParcelReader.readStringField(parcel, header);
                    break;

                case 5: // '\005'
                    bundle = ParcelReader.readBundle(parcel, header);
                    break;

                case 6: // '\006'
                    ints = ParcelReader.readIntArray(parcel, header);
                    break;

                case 7: // '\007'
                    floats = ParcelReader.readFloatArray(parcel, header);
                    break;

                case 8: // '\b'
                    bytes = ParcelReader.readByteArray(parcel, header);
                    break;
            }
        }
        ParcelReader.finish(parcel, end);
        return new Value(format, flag, floatValue, stringValue, bundle, ints, floats, bytes);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new Value[size];
    }
}
