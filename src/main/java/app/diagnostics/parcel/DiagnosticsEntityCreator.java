/*
 * Reads a FavaDiagnosticsEntity from a parcel. The loop reads id-tagged fields until the block's
 * end position, putting ids 1 and 3 into ints and id 2 into a string, and skips any other id. It
 * then builds the entity from whatever values were found.
 */
package app.diagnostics.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import parcels.ParcelReader;

public final class DiagnosticsEntityCreator implements Parcelable.Creator {
  @Override
  public final Object[] newArray(int size) {
    // Gives callers a typed entity array of the requested size.
    return new FavaDiagnosticsEntity[size];
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = ParcelReader.readEnd(parcel);
    String second = null;
    int first = 0;
    int third = 0;
    // Fields may come in any order, and a repeated id simply overwrites the earlier value, so the
    // last one wins.
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      // The low 16 bits of the header hold the field id.
      switch (65535 & header) {
        case 1:
          first = ParcelReader.readInt(parcel, header);
          break;
        case 2:
          second = ParcelReader.readString(parcel, header);
          break;
        case 3:
          third = ParcelReader.readInt(parcel, header);
          break;
        default:
          ParcelReader.skipField(parcel, header);
          break;
      }
    }
    ParcelReader.checkEnd(parcel, end);
    // Absent fields keep 0, null and 0; the constructor takes first, second, then third.
    return new FavaDiagnosticsEntity(first, second, third);
  }
}
