/*
 * Pairs a file descriptor from openFramebuffer with its framebuffer id and the client that opened
 * it, exposing the descriptor and id through ParcelSource.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

class ParcelFileHandle implements ParcelSource {

    final RemoteControlClient owner;
    final ParcelFileDescriptor descriptor;
    final int id;

    ParcelFileHandle(RemoteControlClient owner, ParcelFileDescriptor fd, int id) {
        this.owner = owner;
        this.descriptor = fd;
        this.id = id;
    }

    @Override
    public ParcelFileDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public int getId() {
        return id;
    }

}
