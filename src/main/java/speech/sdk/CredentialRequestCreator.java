/*
 * Rebuilds a zzaxp from a Parcel by walking fields up to the end position from
 * ParcelReader.readHeader, keeping field 1 as a Credential and skipping every other field id.
 */
package speech.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.internal.zzaxp;

public final class CredentialRequestCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    Credential credential = null;
    int i = ParcelReader.readHeader(parcel);
    while (parcel.dataPosition() < i)
    {
      int j = parcel.readInt();
      // The low 16 bits of each field header are the field id; if field 1 never appears, zzaxp
      // gets a null credential.
      switch (j & 0xFFFF)
      {
      default:
        ParcelReader.skipField(parcel, j);
        break;
      case 1:
        credential = ParcelReader.readParcelable(parcel, j, Credential.CREATOR);
      }
    }
    ParcelReader.ensureAtEnd(parcel, i);
    return new zzaxp(credential);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    return new zzaxp[size];
  }
}
