/*
 * Server-side connection contract: opening framed sessions and channels, setting session and
 * server details, sending data, pairs and lists, registering apps, file access, and start, stop
 * and flush. Every method declares ProtocolException.
 */
package unnamed;

import java.util.List;
import java.util.UUID;

public interface ServerConnection {
    public RemoteSession openFramed(AppConfig input, List parts, int flags) throws ProtocolException;
    /**
     * Returns an IconHandle, the type that sendResponse later takes.
     */
    public IconHandle openChannel(ChannelInfo app, byte[] data) throws ProtocolException;
    public void setSession(int i, ConnectionState con) throws ProtocolException;
    public void setSessionMode(int j, ConnectionState con, int flags) throws ProtocolException;
    public void setServerInfo(ServerInfo server) throws ProtocolException;
    public void sendChannel(Certificate2 certificate) throws ProtocolException;
    public void sendList(Endpoint s, List l) throws ProtocolException;
    public void sendResponse(IconHandle res) throws ProtocolException;
    public void sendPort(String app, int port) throws ProtocolException;
    public void register(String app, String first, String second, String third, String fourth, UUID uuid, String detail) throws ProtocolException;
    public void sendData(int i, String service, String mime, byte[] data) throws ProtocolException;
    public void sendBytes(int i, byte[] data) throws ProtocolException;
    public void sendPair(String param, String value) throws ProtocolException;
    /**
     * Returns a Certificate2, the type that sendChannel and RemoteSession.sendEvent accept.
     */
    public Certificate2 createChannel(String param, byte[] info) throws ProtocolException;
    public byte[] readFile(String path) throws ProtocolException;
    public void removeFile(String param) throws ProtocolException;
    public ConnectionState getSession(int obj) throws ProtocolException;
    public void start() throws ProtocolException;
    public void stop() throws ProtocolException;
    public void flush() throws ProtocolException;

}
