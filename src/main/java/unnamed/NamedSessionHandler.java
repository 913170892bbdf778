/*
 * A SessionHandler that can also report a service name.
 */
package unnamed;

public interface NamedSessionHandler extends SessionHandler
{
    String getServiceName();
}
