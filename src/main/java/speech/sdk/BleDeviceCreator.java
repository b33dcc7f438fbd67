/*
 * Rebuilds a BleDevice from a Parcel. readHeader gives the end position of the object's data, and
 * the loop reads one field header at a time until the parcel position reaches that end. It then
 * passes the collected values to the constructor. Fields 1 to 4 fill the address, name, profiles
 * and data types, any other id goes to skipUnknown, and a field that never appears stays null.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.data.BleDevice;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;

public final class BleDeviceCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readHeader(parcel);
        ArrayList<DataType> dataTypes = null;
        ArrayList<String> profiles = null;
        String name = null;
        String address = null;
        do
        {
            if (parcel.dataPosition() >= end)
            {
                ParcelReader.finish(parcel, end);
                // Arguments go in as address, name, profiles and data types, which is the order of
                // field ids 1 to 4.
                return new BleDevice(address, name, profiles, dataTypes);
            }
            int header = parcel.readInt();
            // Only the low 16 bits of the header pick the case, so a header of 0x00100002 is read
            // as field 2.
            switch ((char)header)
            {
                default:
                    ParcelReader.skipUnknown(parcel, header);
                    break;

                case 1: // '\001'
                    address = ParcelReader.readStringField(parcel, header);
                    break;

                case 2: // '\002'
                    name = ParcelReader.readStringField(parcel, header);
                    break;

                case 3: // '\003'
                    profiles = ParcelReader.readStringList(parcel, header);
                    break;

                case 4: // '\004'
                    dataTypes = ParcelReader.readTypedList(parcel, header, DataType.CREATOR);
                    break;
            }
        } while (true);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new BleDevice[size];
    }
}
