package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds FrameBufferInfo objects from a Parcel; the typed helpers back the untyped Creator methods.
 */
final class ParcelableCreator implements
        Parcelable.Creator {
    public FrameBufferInfo createFromParcel2(Parcel parcel) {
        // Each call creates a fresh state and fills it from the parcel's current position.
        FrameBufferInfo state = new FrameBufferInfo();
        state.readFromParcel(parcel);
        return state;
    }

    public FrameBufferInfo[] newArrayOf(int size) {
        return new FrameBufferInfo[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return createFromParcel2(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return newArrayOf(size);
    }
}
