/*
 * Rebuilds a zzawt from a Parcel: field 1 is read as an int, field 2 as a String and field 3 as a
 * byte array, and any other field id is skipped until the end position from
 * ParcelReader.readHeader is reached.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.zzawt;

public final class IntStringBytesCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    byte[] bytes = null;
    int i = ParcelReader.readHeader(parcel);
    String str = null;
    int j = 0;
    while (parcel.dataPosition() < i)
    {
      int k = parcel.readInt();
      switch (k & 0xFFFF)
      {
      default:
        ParcelReader.skipField(parcel, k);
        break;
      case 1:
        j = ParcelReader.readInt(parcel, k);
        break;
      case 2:
        str = ParcelReader.readString(parcel, k);
        break;
      case 3:
        bytes = ParcelReader.readBytes(parcel, k);
      }
    }
    ParcelReader.ensureAtEnd(parcel, i);
    // Missing fields reach the constructor as 0 or null.
    return new zzawt(j, str, bytes);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    return new zzawt[size];
  }
}
