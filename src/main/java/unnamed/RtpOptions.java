package unnamed;

public class RtpOptions extends DefaultSession {

	public RtpOptions() {
	}

}
