/*
 * Background thread that probes each remote-control service type in VncServerImpl.rcsOrder order
 * and records the available ones. The explicit external type needs a non-null explicitRcsId and a
 * service present under that id. The generic external type asks RemoteControlClient directly, and
 * the other listed types use the server's isRcsAvailable. Each available type goes into a fresh
 * pendingList as a SecurityOption with its injection support, and the thread ends by reporting a
 * status through onStatus.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

class AvailabilityCheckThread extends Thread
{
    final VncServerImpl server;

    @Override
    public void run()
    {
        int i = 0;
        server.pendingList = new ArrayList();
        RcsType rcstype;
        for (Iterator iterator = VncServerImpl.rcsOrder.iterator(); iterator.hasNext(); )
        {
            rcstype = (RcsType)iterator.next();
            VncServerImpl.logger.info((new StringBuilder()).append("Checking availability of: ").append(server.rcsName(rcstype)).toString());
            boolean flag1;
            switch (rcstype)
            {
            case RCS_EXPLICIT_EXTERNAL:
                flag1 = server.explicitRcsId != null && RemoteControlClient.isServiceAvailableIn(server.context, server.explicitRcsId);
                break;

            case RCS_EMBEDDED:
            case RCS_SAMSUNG:
            case RCS_VIEW:
            case RCS_ROOTED:
                flag1 = server.isRcsAvailable(rcstype);
                break;

            case RCS_EXTERNAL:
                flag1 = RemoteControlClient.isServiceAvailable(server.context);
                break;

            default:
                flag1 = false;
                break;
            }
            if (flag1)
            {
                VncServerImpl.logger.info((new StringBuilder()).append("Available: ").append(server.rcsName(rcstype)).toString());
                server.pendingList.add(new SecurityOption(rcstype, server.getInjectionSupport(rcstype)));
            }
        }

        // Status is 0 when at least one type was found and 0x40 when none was.
        if (server.pendingList.isEmpty())
            i = 0x40;
        server.onStatus(i);
    }

    AvailabilityCheckThread(VncServerImpl server, String s)
    {
        super(s);
        this.server = server;
    }
}
