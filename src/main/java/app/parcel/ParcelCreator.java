/*
 * Builds one of two parcelable types from a Parcel, chosen by the kind passed to the constructor.
 * Kind 0 yields a d_2 holding an optional Bundle, and any other kind yields an o0_2 holding a
 * boolean. Both branches loop over field headers until the data position reaches the end value
 * from j2.a_2.O. They keep field 1 and pass every other header to j2.a_2.K, then give the end to
 * j2.a_2.s before building the object.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import p2.o0_2;
import app.parcel.d_2;

public final class ParcelCreator implements Parcelable.Creator {

    /** Selects which parcelable type this creator builds. */
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel in) {
        // Any kind other than 0 falls to the default branch, and newArray keeps the same split.
        switch (this.kind) {
            case 0: {
                int end = SafeParcelReader.validateObjectHeader(in);
                // Stays null if field 1 never appears, so d_2 can be built with a null bundle.
                Bundle bundle = null;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    // Only the low 16 bits pick the field: a header of 0x00080001 masks to 1 and
                    // is read as the value, while any other id goes to K instead.
                    if ((65535 & header) != 1) {
                        SafeParcelReader.skipUnknownField(in, header);
                    } else {
                        bundle = SafeParcelReader.createBundle(in, header);
                    }
                }
                SafeParcelReader.ensureAtEnd(in, end);
                return new d_2(bundle);
            }
            default: {
                int end = SafeParcelReader.validateObjectHeader(in);
                // Left false when the parcel carries no field 1.
                boolean value = false;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    if ((65535 & header) != 1) {
                        SafeParcelReader.skipUnknownField(in, header);
                    } else {
                        value = SafeParcelReader.readBoolean(in, header);
                    }
                }
                SafeParcelReader.ensureAtEnd(in, end);
                return new o0_2(value);
            }
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        // Mirrors the split in createFromParcel, so an array always matches the element type built
        // for the same kind.
        switch (this.kind) {
            case 0:
                return new d_2[size];
            default:
                return new o0_2[size];
        }
    }
}
