/*
 * Abstract client request created by copying an existing RequestInfo's fields.
 */
package unnamed;

public abstract class ClientRequest extends RequestInfo {
    public ClientRequest(RequestInfo requestInfo) {
        super(requestInfo);
    }
}
