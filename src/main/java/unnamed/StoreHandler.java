/*
 * Carries out SecureStore2's queued work on the looper it is given, one message at a time, chosen
 * by msg.what. Code 0 loads every file into the caches. Codes 1 and 2 write the entry list or the
 * Bundle for the id in msg.obj, and code 3 deletes that id's files.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.lang.ref.WeakReference;

// Runs the load, store and remove work of SecureStore2 on its worker thread
class StoreHandler extends Handler {
    /**
     * Held weakly so queued messages do not keep the store alive; once the store is collected,
     * each later message is dropped.
     */
    private final WeakReference parentRef;

    StoreHandler(SecureStore2 parent, Looper looper) {
        super(looper);
        this.parentRef = new WeakReference(parent);
    }

    @Override
    public void handleMessage(Message msg) {
        SecureStore2 parent = (SecureStore2) this.parentRef.get();
        if (parent == null) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SecureStore2.logPrefix + "parent instance was released already");
            }
            return;
        }
        switch (msg.what) {
            case 0:
                parent.loadAll();
                return;
            case 1:
                // saveList and saveBundle are private, so these cases call them through the static
                // bridges.
                SecureStore2.saveListFor(parent, (String) msg.obj);
                return;
            case 2:
                SecureStore2.saveBundleFor(parent, (String) msg.obj);
                return;
            case 3:
                parent.removeFiles((String) msg.obj);
                return;
            default:
                if (DrabeFenServerDebug.DBG) {
                    Log.w("DrabeFenServer", SecureStore2.logPrefix + "unknown msg id: " + msg.what);
                }
                // The base Handler.handleMessage does nothing, so an unknown code has no effect
                // beyond the debug log.
                super.handleMessage(msg);
                return;
        }
    }
}
