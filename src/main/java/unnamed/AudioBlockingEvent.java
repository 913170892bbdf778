package unnamed;

/**
 * A client's request to block the audio of an application, with the reason.
 */
public class AudioBlockingEvent {
    private final int applicationId;
    private final int reason;

    public AudioBlockingEvent(int applicationId, int reason) {
        this.applicationId = applicationId;
        this.reason = reason;
    }

    public int getApplicationId() {
        return applicationId;
    }

    public int getReason() {
        return reason;
    }
}
