/*
 * Runnable that shows the stored message as a long toast with the service as context; it needs a
 * thread with a Looper.
 */
package unnamed;

import android.widget.Toast;

import com.velnenor.drabefen.vncserver.service.VncServerService;

public class ToastTask implements Runnable {
    final VncServerService service;
    final String message;

    public ToastTask(VncServerService service, String msg) {
        this.service = service;
        this.message = msg;
    }

    @Override
    public void run() {
        Toast.makeText(service, message, Toast.LENGTH_LONG).show();
    }
}
