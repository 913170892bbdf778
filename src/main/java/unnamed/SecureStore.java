package unnamed;

/**
 * A DAP server as DapManager drives it: open/close, and its entries stored, loaded and removed by name.
 */
public interface SecureStore {
    void open() throws ErrorCodeException;

    void close() throws ErrorCodeException;

    void store(String name, String url, String value) throws ErrorCodeException;

    byte[] load(String name) throws ErrorCodeException;

    void remove(String name) throws ErrorCodeException;
}
