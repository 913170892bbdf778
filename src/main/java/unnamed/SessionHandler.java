/*
 * Session contract: listener registration, message handling, session and peer identity, open and
 * close, status and a timeout.
 */
package unnamed;

public interface SessionHandler
{
    void addListener( CertificateAuthority listener );
    
    boolean handleMessage( AppProfile message );
    
    void removeListener( CertificateAuthority listener );
    
    String getSessionId();
    
    String getPeerName();
    
    void open();
    
    void close();
    
    Repository getStatus();
    
    void setTimeout( long timeout );
}
