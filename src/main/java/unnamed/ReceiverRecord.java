/*
 * Pairs one broadcast receiver with the intent filter it is matched against, plus a mutable
 * registered flag; toString prints both inside "Receiver{...}" for logging.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/*
 * Holds information about broadcast receivers
 */
class ReceiverRecord {
    final IntentFilter filter;
    final BroadcastReceiver receiver;
    boolean registered;

    ReceiverRecord(final IntentFilter filter, final BroadcastReceiver receiver) {
        this.filter = filter;
        this.receiver = receiver;
    }

    @Override
    public String toString() {
        return new StringBuilder(128).append("Receiver{").append(receiver).append(" filter=")
                .append(filter).append("}").toString();
    }
}
