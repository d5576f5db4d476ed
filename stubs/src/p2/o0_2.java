/*
 * Stand-in for a Play services SafeParcelable whose only field is boolean field 1 (the object
 * app.parcel.ParcelCreator builds for any kind but 0). The class is not in play-services-base
 * 18.5.0, play-services-basement 18.4.0 or play-services-tasks 18.2.0 (no creator there reads a
 * lone boolean field 1); it came with a Play services library this build does not carry. Only the
 * constructor is used.
 */
package p2;

public final class o0_2 {

    public final boolean value;

    public o0_2(boolean value) {
        this.value = value;
    }
}
