/*
 * Stand-in for a Play services SafeParcelable whose only field is Bundle field 1 (the object
 * app.parcel.ParcelCreator builds for kind 0). The class is not in play-services-base 18.5.0,
 * play-services-basement 18.4.0 or play-services-tasks 18.2.0 (no creator there reads a lone
 * Bundle field 1); it came with a Play services library this build does not carry. Only the
 * constructor is used.
 */
package app.parcel;

import android.os.Bundle;

public final class d_2 {

    public final Bundle bundle;

    public d_2(Bundle bundle) {
        this.bundle = bundle;
    }
}
