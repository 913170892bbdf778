package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Framebuffer and display geometry reported by the remote control service; -1 means unset.
 */
public class FrameBufferInfo implements Parcelable {

    public static final Parcelable.Creator CREATOR = new ParcelableCreator();

    public int width;
    public int height;
    public int displayWidth = -1;
    public int displayHeight = -1;
    public int rotation;

    public FrameBufferInfo() {
    }

    public void readFromParcel(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        displayWidth = in.readInt();
        displayHeight = in.readInt();
        rotation = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(displayWidth);
        out.writeInt(displayHeight);
        out.writeInt(rotation);
    }
}
