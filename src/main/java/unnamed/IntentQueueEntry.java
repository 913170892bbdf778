package unnamed;

import android.content.Intent;

import java.util.ArrayList;

/*
 * Pairs an intent with a list of receivers
 */
class IntentQueueEntry {
    final Intent intent;
    final ArrayList receivers;

    IntentQueueEntry(final Intent i, final ArrayList r) {
        intent = i;
        receivers = r;
    }
}
