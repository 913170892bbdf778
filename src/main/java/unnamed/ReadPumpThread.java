/*
 * Polling thread that watches the rotation reported by the remote-control client and tells the
 * server when it changes. The loop runs while the server still has a remote control and still
 * names this thread as its syncRotationThread. It waits up to 10 ms on its own monitor between
 * polls and exits on interrupt. Any failure reading the status clears syncRotationThread, which
 * ends the loop at its next check, while a null status is skipped. The first status only records
 * the rotation, and each later change calls server.onReady.
 */
package unnamed;

import java.util.logging.Level;

class ReadPumpThread extends Thread
{

    /** The last rotation seen, or -1 before the first status. */
    private int lastValue;
    final VncServerImpl server;

    /**
     * Poll status.
     */
    private void pollStatus()
    {
        RemoteControlClient remotecontrol = server.remoteControl;
        if (remotecontrol != null)
        {
            FrameBufferInfo framebufferinfo;
            try
            {
                framebufferinfo = remotecontrol.getStatus();
                if (framebufferinfo == null)
                    return;
            }
            catch (RemoteControlException remotecontrolexception)
            {
                server.syncRotationThread = null;
                return;
            }
            catch (NullPointerException nullpointerexception)
            {
                server.syncRotationThread = null;
                return;
            }
            catch (Throwable throwable)
            {
                VncServerImpl.logger.log(Level.SEVERE, "Unexpected exception in rthread", throwable);
                server.syncRotationThread = null;
                return;
            }
            // Example: rotations 0, 0 and 90 give one onReady call, on the third poll; the first
            // poll only moves lastValue from -1 to 0.
            if (lastValue != -1 && framebufferinfo.rotation != lastValue)
                server.onReady();
            lastValue = framebufferinfo.rotation;
        }
    }

    @Override
    public void run()
    {
        while (server.remoteControl != null && server.syncRotationThread == this)
        {
            pollStatus();
            try
            {
                synchronized (this)
                {
                    wait(10L);
                }
            }
            catch (InterruptedException interruptedexception)
            {
                break;
            }
        }
    }

    ReadPumpThread(VncServerImpl server)
    {
        super();
        this.server = server;
        lastValue = -1;
    }
}
