/*
 * Session callbacks for connection, channel messages, events with arguments, errors with domain
 * and code, and transaction responses.
 */
package unnamed;

import java.util.List;

public interface SessionListener {
    public void onConnected();
    public void onMessage(int i, int channel, List args);
    public void onEvent(int i, Object arg);
    public void onError(String domain, int code, String errStr);
    public void onResponse(int transaction, int code, List result);
}
