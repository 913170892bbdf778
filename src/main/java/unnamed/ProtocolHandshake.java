package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Identifies this end to a VNC Data Relay: the id and the secret, each preceded by its length.
 */
class ProtocolHandshake {
	final InputStream in;
	final OutputStream out;
	final byte[] id;
	final byte[] secret;

	ProtocolHandshake(InputStream in, OutputStream out, byte[] id, byte[] secret) {
		this.in = in;
		this.out = out;
		this.id = id;
		this.secret = secret;
	}

	void perform() throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeByte(id.length);
		data.write(id);
		data.writeByte(secret.length);
		data.write(secret);
		data.flush();
	}
}
