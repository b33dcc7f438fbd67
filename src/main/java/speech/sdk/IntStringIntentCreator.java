/*
 * Rebuilds a zzawv from a Parcel: field 1 becomes an int, field 2 a String and field 3 a
 * PendingIntent read through PendingIntent.CREATOR, while other field ids are skipped until the
 * end position from ParcelReader.readHeader.
 */
package speech.sdk;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.zzawv;

public final class IntStringIntentCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    PendingIntent pendingIntent = null;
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
        pendingIntent = ParcelReader.readParcelable(parcel, k, PendingIntent.CREATOR);
      }
    }
    ParcelReader.ensureAtEnd(parcel, i);
    // Fields that never appear stay 0 or null, so zzawv may receive a null PendingIntent.
    return new zzawv(j, str, pendingIntent);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    return new zzawv[size];
  }
}
