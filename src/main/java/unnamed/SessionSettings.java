package unnamed;

/**
 * The answer to one DAP attestation request; save() closes it.
 */
public interface SessionSettings {
    void save() throws ErrorCodeException;

    void setHostname(String hostname) throws ErrorCodeException;

    void setProxy(String name, int value) throws ErrorCodeException;

    void setEnabled(boolean enabled) throws ErrorCodeException;

    void setPolicies(String[] policies) throws ErrorCodeException;

    byte[] getPublicKey();

    byte[] getPrivateKey();

    String[] getNames();
}
