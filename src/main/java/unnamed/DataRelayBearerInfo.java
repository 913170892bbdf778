/*
 * Fixed descriptive metadata for the relay bearer with short name "D"; no method here reads the
 * stored bearer reference.
 */
package unnamed;

class DataRelayBearerInfo implements ServerInfo2 {

	final DataRelayBearer bearer;

	DataRelayBearerInfo(DataRelayBearer bearer) {
		this.bearer = bearer;
	}

	@Override
	public String getName() {
		return "D";
	}

	@Override
	public String getFullName() {
		return "VNC Data Relay bearer";
	}

	@Override
	public String getDescription() {
		return "Makes outgoing TCP connections to a VNC Data Relay";
	}

	@Override
	public String getVersion() {
		return "3.4.1.7656";
	}
}
