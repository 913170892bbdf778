/*
 * Session callbacks: onCheck returns a boolean for a key, and onChange reports a changed value.
 */
package unnamed;

public interface ChannelEventHandler {
    public boolean onCheck(ClientSession link, int key);
    public void onChange(ClientSession frontend, int what, int value);
}
