/*
 * Fixed descriptive metadata for the listening bearer with short name "L"; the stored bearer is
 * not read by these methods.
 */
package unnamed;

class TcpListenBearerInfo implements ServerInfo2 {

	final TcpListenBearer bearer;

	TcpListenBearerInfo(TcpListenBearer bearer) {
		this.bearer = bearer;
	}

	@Override
	public String getName() {
		return "L";
	}

	@Override
	public String getFullName() {
		return "VNC TCP Listen bearer";
	}

	@Override
	public String getDescription() {
		return "Listens for incoming TCP connections from a VNC Mobile Viewer or VNC Mobile Server";
	}

	@Override
	public String getVersion() {
		return "3.4.1.7656";
	}
}
