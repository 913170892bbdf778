/*
 * Listener interface for readiness, integer status codes and a connected/receiving state pair.
 */
package unnamed;

public interface ConnectionListener
{

    public void onReady();

    public void onStatus(int status);

    public void onStateChange(boolean connected, boolean receiving);
}
