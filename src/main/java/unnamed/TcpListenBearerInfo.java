package unnamed;

class TcpListenBearerInfo implements ServerInfo2 {

	final TcpListenBearer bearer;

	TcpListenBearerInfo(TcpListenBearer bearer) {
		this.bearer = bearer;
	}

	@Override
	public String getProductName() {
		// The fields are filled with the values as they stand: a one-letter name, a description as
		// the version and another as the vendor.
		return "L";
	}

	@Override
	public String getVersion() {
		return "VNC TCP Listen bearer";
	}

	@Override
	public String getVendor() {
		return "Listens for incoming TCP connections from a VNC Mobile Viewer or VNC Mobile Server";
	}

	@Override
	public String getBuildId() {
		return "3.4.1.7656";
	}
}
