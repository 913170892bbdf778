/*
 * Handle for one remote session identified by getId. Every other method declares
 * ProtocolException, so state changes, messages, connect requests, list updates and close can all
 * fail at the protocol level.
 */
package unnamed;

import java.util.List;

public interface RemoteSession {
    public int getId();

    public void setState(int state) throws ProtocolException;

    public void setOption(int state, boolean flag) throws ProtocolException;

    public void sendMessage(AppConfig msg) throws ProtocolException;

    public void sendEvent(Certificate2 key, ConnectionInfo businessCard) throws ProtocolException;

    public void connectTo(String nest, int ngate, String key) throws ProtocolException;

    public void setList(List items) throws ProtocolException;

    public void setTimeout(int flags) throws ProtocolException;

    public void close() throws ProtocolException;

    public void setLimit(int priority) throws ProtocolException;

    public int getStatus() throws ProtocolException;
}
