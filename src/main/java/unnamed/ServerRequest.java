/*
 * Abstract server request created as a field copy of a RequestInfo.
 */
package unnamed;

public abstract class ServerRequest extends RequestInfo {
    public ServerRequest(RequestInfo requestInfo) {
        super(requestInfo);
    }
}
