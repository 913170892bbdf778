package unnamed;

/**
 * Adds session updates that carry audio categories.
 */
public interface ExtendedSessionListener extends SessionListener2 {
   void onSessionUpdate(RtpSession session, int first, int second, AudioCategory[] categories);
}
