package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ControlState objects from a Parcel; the typed helpers back the untyped Creator methods.
 */
final class ParcelableCreator implements
        Parcelable.Creator {
    public ControlState createFromParcel2(Parcel parcel) {
        // Each call creates a fresh state and fills it from the parcel's current position.
        ControlState state = new ControlState();
        state.readFromParcel(parcel);
        return state;
    }

    public ControlState[] newArrayOf(int size) {
        return new ControlState[size];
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
