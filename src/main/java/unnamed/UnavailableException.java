package unnamed;

public class UnavailableException extends DefaultSession {

	public UnavailableException() {
	}

}
