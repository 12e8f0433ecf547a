/*
 * Rebuilds an object from a parcel by reading id-tagged fields until the block's end position.
 * Field 1 goes to a version code and field 2 to a StringToIntConverter, and any other id is
 * skipped. The converter, or null if field 2 was absent, is then handed to zaa.zaa.
 */
package app.converter.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.converter.StringToIntConverter;
import com.google.android.gms.common.server.converter.zaa;

import parcels.ParcelReader;

public final class ZaaCreator implements Parcelable.Creator {
  @Override
  public final Object[] newArray(int size) {
    // Gives callers a typed zaa array of the requested size.
    return new zaa[size];
  }
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = ParcelReader.readEnd(parcel);
    int versionCode = 0;
    StringToIntConverter converter = null;
    // Reading stops at end, so data after this object's block is left for whoever reads next.
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      // The low 16 bits of the header hold the field id.
      switch (65535 & header) {
        case 1:
          versionCode = ParcelReader.readInt(parcel, header);
          break;
        case 2:
          converter = ParcelReader.readParcelable(parcel, header, StringToIntConverter.CREATOR);
          break;
        default:
          ParcelReader.skipField(parcel, header);
          break;
      }
    }
    ParcelReader.checkEnd(parcel, end);
    return zaa.zaa(converter);
  }
}
