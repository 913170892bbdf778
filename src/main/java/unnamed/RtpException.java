/*
 * Carries a numeric RTP error code and builds its message from it: negative codes take the native
 * library's error text, 1 and 2 have fixed texts, and any other value, for example 7, gives "RTP
 * error 7".
 */
package unnamed;

public class RtpException extends Exception {
	private final int errorCode;

	public RtpException(int errorCode) {
		super(buildMessage(errorCode));
		this.errorCode = errorCode;
	}

	private static String buildMessage(int errorCode2) {
		String message;
		if (errorCode2 < 0) {
			message = com.lantarex.rtp.VncRtpLibrary.errorString(errorCode2);
		} else {
			switch (errorCode2) {
			case 1:
				message = "RTPTransmitter has been destroyed";
				break;
			case 2:
				message = "RTPReceiver has been destroyed";
				break;
			default:
				message = "RTP error " + errorCode2;
				break;
			}
		}
		return message;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
