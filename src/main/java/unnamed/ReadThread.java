package unnamed;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class ReadThread extends IoThread {

	private long lastReceiveTime;

	private WriteThread writer;
	private InputStream input;

	ReadThread(InputStream input, WriteThread writer) {
		super(false);
		this.input = input;
		this.writer = writer;
	}
	
	private boolean checkFramingHeader(ByteBuffer buffer) throws IOException {
		
		boolean skipPacket = true;
		
		// Save old buffer position
		int pos = buffer.position();
		
		try {
			// Read framing value
			buffer.position(0);
			// A buffer shorter than the header is an error, not a skip.
			if(buffer.remaining() < header.length) {
				throw new IOException("Short framing header on buffer");
			}
			
			byte[] array = buffer.array();
			for (int i = 0; i < header.length; i++) {
				byte b = array[i];
				if (b != header[i]) {
					// Zero bytes in the expected header are wildcards: a mismatch there marks the
					// packet as not for this reader instead of failing.
					if (header[i] != 0) {
						throw new IOException("Invalid framing header on read");
					}
					skipPacket = false;
				}
			}
			
			// Position needs to be restored such it is at least at the give data area
			if (pos < header.length) {
				// Keeps a fresh buffer from handing the header bytes to the caller as data.
				pos = header.length;
			}
		} finally {
			// Restore the position
			buffer.position(pos);
		}
		return skipPacket;
	}
	
	synchronized int read(byte buf[], int offset, int readLen, long timeout) throws IOException {
		
		if (!this.isAlive() || exited || this.closed) {
			throw new IOException("Failed to read, thread is alive: " + this.isAlive() + " is shutting down: "+ exited + " is closed: " + this.closed );
		}
		
		long t = SystemClock.uptimeMillis();
		long received = 0;
		ByteBuffer buffer = null;
		long timeToGo = 30000;
		
		// timeout is an absolute uptime deadline; each wait is capped at 30000 ms or the time
		// left, whichever is less.
		if(timeout != 0 && timeToGo > timeout - t) {
			timeToGo = timeout - t;
		}
		
		try {
			while(!closed && running && isAlive() && !exited && pool.isEmpty() && timeToGo >= 0) {
				this.wait(Math.max(timeToGo, 1));
				
				timeToGo = 30000;
				t = SystemClock.uptimeMillis();
				
				//If timeToGo < 0 then the while loop is terminated.
				if(timeout != 0 && timeToGo > timeout - t) {
					timeToGo = timeout - t;					
				}
			}
		} catch (InterruptedException e) {
			if(failure == null) {
				failure = new IOException(e);
			}

		} finally {
			if (timeToGo < 0) {
				// Returning from finally drops any pending exception, so an interrupt that hits
				// the deadline reports 0 bytes.
				return 0;
			} else {			
				buffer = (ByteBuffer)pool.peekFirst();
			}
			
			// No buffer is available, so pass the failure up the stack
			if(buffer == null) {
				// With no data and the loop ended, the reader marks itself closed so later reads
				// fail fast.
				this.closed = true;
				if(failure != null) {
					throw failure;
				} else {
					throw new IOException();
				}
			}
		}
		
		/*
		 * Framing logic
		 * 
		 * When a framing header is set, the buffer is only read if its header matches;
		 * a header that differs where the expected byte is zero gives -1.
		 */
		
		if(header == null || checkFramingHeader(buffer)) {
			
			if(readLen > buffer.remaining()) {
				received = buffer.remaining();
			} else {
				received = readLen;
			}
			
			buffer.get(buf, offset, (int)received);
			
			if(buffer.remaining() < 1) {
				// A fully drained buffer goes back to incoming for the reader thread to refill;
				// partial buffers stay first in pool.
				pool.removeFirst();
				buffer.clear();
				incoming.push(buffer);
				this.notifyAll();
			}
		} else {
			received = -1;		
		}
	
		return (int) received;
	}

	@Override
	protected void process(ByteBuffer buffer) throws IOException {
		// Input is not read until the first write has succeeded, so nothing is received before the
		// link is up.
		if(this.writer.waitForConnection()) {	
			byte[] data = buffer.array();
			int received = input.read(data, 0, data.length);
			if (received < 0)
				throw new IOException("Disconnected");
			
			// Limit marks the valid data; the position is left for checkFramingHeader to move past
			// the header.
			buffer.limit(received);
			
			lastReceiveTime = SystemClock.uptimeMillis();
		}
	}
	
	long getLastReceiveTime() {
		return this.lastReceiveTime;
	}
}
