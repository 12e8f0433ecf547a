// Stand-in for the renamed safe-parcel reader of Google Play services: hands on to the served
// com.google.android.gms.common.internal.safeparcel.SafeParcelReader.
package parcels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Each method passes its arguments straight to the matching SafeParcelReader method and returns
 * that method's result unchanged.
 */
public final class ParcelReader {
  private ParcelReader() {}

  public static int readEnd(Parcel parcel) {
    return SafeParcelReader.validateObjectHeader(parcel);
  }

  public static int readInt(Parcel parcel, int header) {
    return SafeParcelReader.readInt(parcel, header);
  }

  public static String readString(Parcel parcel, int header) {
    return SafeParcelReader.createString(parcel, header);
  }

  public static <T extends Parcelable> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
    return SafeParcelReader.createParcelable(parcel, header, creator);
  }

  public static void skipField(Parcel parcel, int header) {
    SafeParcelReader.skipUnknownField(parcel, header);
  }

  public static void checkEnd(Parcel parcel, int end) {
    SafeParcelReader.ensureAtEnd(parcel, end);
  }
}
