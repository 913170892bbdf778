package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ServerState2 objects from a Parcel.
 */
final class ServerState2Creator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel parcel) {
		return new ServerState2(parcel);
	}

	@Override
	public Object[] newArray(int size) {
		return new ServerState2[size];
	}
}
