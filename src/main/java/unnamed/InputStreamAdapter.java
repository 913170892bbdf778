/*
 * InputStream view over a ReadThread: construction claims the thread, each read passes a timeout
 * of 0, and close shuts the thread down.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamAdapter extends InputStream {

	private ReadThread source;

	public InputStreamAdapter(ReadThread source) throws ProtocolException2 {		
		this.source = source;
		source.claim();
	}

	@Override
	public void close() throws IOException {
		this.source.shutdown();
	}

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
		int val = this.source.read(b, 0, 1, 0);
		// Masking with 0xFF gives 0 to 255, so a data byte is never mistaken for the -1 end
		// marker; any other count becomes an IOException.
		if (val == 1)
			return b[0] & 0xFF;
		else if (val == -1)
			return val;
		throw new IOException("Unexpected short read");
    }

	@Override
	public int read(byte[] b) throws IOException {
		return this.source.read(b, 0, b.length, 0);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return this.source.read(b, off, len, 0);
	}
}
