/*
 * Deferred task that passes two DeviceStatus values to asyncCallbacks.onSwap, in the order given
 * to the constructor, after LzTask has removed it from the server.
 */
package unnamed;

class ApplyEiPairTask extends LzTask
{
    final VncServerImpl server;
    final DeviceStatus first;
    final DeviceStatus second;

    @Override
    public void execute()
    {
        server.asyncCallbacks.onSwap(first, second);
    }

    ApplyEiPairTask(VncServerImpl server, DeviceStatus device_status1, DeviceStatus device_status2)
    {
        super(server);
        this.server = server;
        first = device_status1;
        second = device_status2;
    }
}
