/*
 * Runnable used when the orientation cannot be moved away from portrait. It reads the current
 * framebuffer size from the native bridge, installs one context entry covering that whole
 * rectangle through setItems, and marks the rectangle dirty. If the size cannot be read, it logs a
 * warning and stops before changing anything. A failure in setItems is logged and skips
 * addDirtyRect.
 */
package unnamed;

import android.graphics.Rect;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

class OrientationResetTask implements Runnable
{
    final VncServerImpl server;

    @Override
    public void run()
    {
        List list;
        Rect rect;
        ContextEntry contextentry;
        VncServerImpl.logger.info("Fail to switch orientation away from portrait, send context information to client and reset connection");
        rect = new Rect();
        try
        {
            server.nativeBridge.getFrameBufferSize(rect);
        }
        catch (ProtocolException2 vncexception1)
        {
            VncServerImpl.logger.warning((new StringBuilder()).append("Failed to get current frame buffer size. Error: ").append(vncexception1).toString());
            return;
        }
        list = new ArrayList();
        contextentry = new ContextEntry(0, 0, 0, 0xf000ffff, 0, 0);
        list.add(new Pair(rect, contextentry));
        try
        {
            server.setItems(list);
            server.nativeBridge.addDirtyRect(rect);
        }
        catch (ProtocolException2 vncexception)
        {
            VncServerImpl.logger.warning((new StringBuilder()).append("Failed to set context information. Error: ").append(vncexception).toString());
        }
    }

    OrientationResetTask(VncServerImpl server)
    {
        this.server = server;
    }
}
