/*
 * OutputStream view over a WriteThread that claims it on construction and shuts it down on close;
 * with timeout 0, writeChunk keeps waiting for a free buffer until one appears or the thread
 * closes or exits.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamAdapter extends OutputStream {
	
	private WriteThread sink;

	public OutputStreamAdapter(WriteThread sink) throws ProtocolException2 {
		this.sink = sink;
		sink.claim();
	}

	@Override
	public void close() {
		this.sink.shutdown();
	}

    @Override
    public void write(int val) throws IOException {
        byte[] b = new byte[1];
		b[0] = (byte)val;
		this.sink.write(b, 0, 1, 0);
    }

	@Override
	public void write(byte[] b) throws IOException {
		this.sink.write(b, 0, b.length, 0);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		this.sink.write(b, off, len, 0);
	}
}
