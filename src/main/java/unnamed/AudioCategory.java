package unnamed;

/**
 * An application id with its audio role, as carried in RTP headers.
 */
public class AudioCategory {
    private final int appId;
    private final int appRole;

    public AudioCategory(int appId, int appRole) {
        this.appId = appId;
        this.appRole = appRole;
    }

    public int getAppId() {
        return appId;
    }

    public int getAppRole() {
        return appRole;
    }
}
