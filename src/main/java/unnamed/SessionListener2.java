package unnamed;

/**
 * Open and close callbacks for an RTP session, in a short and an extended form.
 */
public interface SessionListener2 {
   void onSessionClosed(RtpSession session, int first, int second);

   void onSessionOpened(RtpSession session, int first, int second);

   void onSessionClosedExt(RtpSession session, int first, int second, int third, int fourth);

   void onSessionOpenedExt(RtpSession session, int first, int second, int third, int fourth);
}
