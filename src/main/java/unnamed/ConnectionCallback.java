package unnamed;

/**
 * Callbacks of a DAP server (see com.lantarex.dapserver.CallbackBridge).
 */
public interface ConnectionCallback {
    void onStatus(int reason);

    void onConnected(SessionSettings settings);

    void onConnectedWithCode(SessionSettings settings, int result);

    void onFailure(String source, int code, String message);
}
