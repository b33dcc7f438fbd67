/*
 * Rebuilds a zzawr from a Parcel, taking field 1 as an int and field 2 as a String and skipping
 * every other field id until the end position from ParcelReader.readHeader.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.zzawr;

public final class IntStringPairCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    String str = null;
    int i = ParcelReader.readHeader(parcel);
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
      }
    }
    ParcelReader.ensureAtEnd(parcel, i);
    // A missing field gives 0 or null.
    return new zzawr(j, str);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    return new zzawr[size];
  }
}
