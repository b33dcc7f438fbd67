/*
 * Rebuilds a zzawp from a Parcel by reading field 1 as an int, field 2 as a String and field 3 as
 * a second int, skipping unknown field ids up to the end position from ParcelReader.readHeader.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.zzawp;

public final class IntStringIntCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    int i = 0;
    int j = ParcelReader.readHeader(parcel);
    String str = null;
    int k = 0;
    while (parcel.dataPosition() < j)
    {
      int m = parcel.readInt();
      switch (m & 0xFFFF)
      {
      default:
        ParcelReader.skipField(parcel, m);
        break;
      case 1:
        k = ParcelReader.readInt(parcel, m);
        break;
      case 2:
        str = ParcelReader.readString(parcel, m);
        break;
      case 3:
        i = ParcelReader.readInt(parcel, m);
      }
    }
    ParcelReader.ensureAtEnd(parcel, j);
    // Arguments follow field order: k holds field 1 and i holds field 3, each 0 if absent.
    return new zzawp(k, str, i);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    return new zzawp[size];
  }
}
