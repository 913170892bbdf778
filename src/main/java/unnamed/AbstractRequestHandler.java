/*
 * Server listener base whose subclasses must also handle an opcode request for a session.
 */
package unnamed;

public abstract class AbstractRequestHandler implements ServerListener2 {
    public abstract void handle(String p, int opcode, RemoteSession s, RequestContext ctx);
}
