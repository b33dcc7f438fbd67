/*
 * Rebuilds a DataSet from a Parcel by reading field headers up to the end position from
 * readHeader, then calling the five-argument constructor. Id 1000 supplies the first constructor
 * argument, 1 the DataSource, 3 the point list, 4 a list of DataSource and 5 a boolean. Id 2 and
 * any other id are skipped.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.RawDataPoint;

import java.util.ArrayList;

public final class DataSetCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readHeader(parcel);
        // Unlike the other fields, this list starts empty rather than null because field 3 fills
        // it in place, so a parcel without field 3 still yields an empty, non-null list.
        ArrayList<RawDataPoint> points = new ArrayList<>();
        ArrayList<DataSource> dataSources = null;
        boolean flag = false;
        DataSource datasource = null;
        int versionCode = 0;
        while (parcel.dataPosition() < end) 
        {
            int header = parcel.readInt();
            switch ((char)header)
            {
                default:
                    ParcelReader.skipUnknown(parcel, header);
                    break;

                case 1: // '\001'
                    datasource = ParcelReader.readTypedObject(parcel, header, DataSource.CREATOR);
                    break;

                case 3: // '\003'
                    ParcelReader.readList(parcel, header, points, getClass().getClassLoader());
                    break;

                case 4: // '\004'
                    dataSources = ParcelReader.readTypedList(parcel, header, DataSource.CREATOR);
                    break;

                case 5: // '\005'
                    flag = ParcelReader.readBooleanField(parcel, header);
                    break;

                case 1000: 
                    versionCode = ParcelReader.readIntField(parcel, header);
                    break;
            }
        }
        ParcelReader.finish(parcel, end);
        return new DataSet(versionCode, datasource, points, dataSources, flag);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new DataSet[size];
    }
}
