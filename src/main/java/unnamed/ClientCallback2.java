/*
 * Action applied to one listener at a time during a broadcast.
 */
package unnamed;

public interface ClientCallback2 {
    void notifyClient(VncServerListener listener);
}
