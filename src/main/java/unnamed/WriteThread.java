/*
 * Writer side of the buffer exchange: write splits the caller's data into chunks, and writeChunk
 * copies each one into a free pool buffer after the optional framing header and queues it on
 * incoming for process to write to the stream. The first successful write sets connected, which
 * waitForConnection blocks on.
 */
package unnamed;

import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

class WriteThread extends IoThread {
	private OutputStream output;
	private boolean connected;

	WriteThread(OutputStream output) {
		super(true);
		this.output = output;
	}

	synchronized int write(byte[] buffer, int offset, int length, long timeout) throws IOException {
		int written = 0;
		
		do {
			// A count of 0 means the deadline passed, so write can return fewer bytes than
			// requested.
			int count = writeChunk(buffer, offset, length,timeout);
			if(count == 0) {
				break;
			}
			length-= count;
			offset+= count;
			written += count;
		} while (length > 0);
		return written;
	}

	@Override
	protected void process(ByteBuffer buffer) throws IOException {

		byte[] array = buffer.array();
		int offset = buffer.position();
		int length = buffer.remaining();
		if(!connected) {
			// Until the stream accepts one write, failures are retried up to 21 times, 50 ms
			// apart, stopping early if the thread was closed.
			int attempts = 20;

			while (attempts >= 0) {
				try {
					output.write(array, offset, length);
					synchronized(this) {
						connected = true;
						this.notifyAll();
					}
				    buffer.clear();
					return;
				} catch (IOException e) {

					e.getMessage();
					if (attempts <= 0) {
						throw e;
					}
					try {
						synchronized(this) {	
							if(closed) {
								this.notifyAll();
								throw new IOException("Connection Closed");
							}	
							this.wait(50);	
							attempts--;
						}
					} catch (InterruptedException i) {
						throw new IOException(i);
					}
				}
			}
			throw new IOException("Failed to write successfully");
		} else {
	        output.write(array, offset, length);
	        buffer.clear();
		}
	}
	

	synchronized int writeChunk(byte[] buffer, int offset, int length, long timeout) throws IOException {
		ByteBuffer buf;
		int count;
		long t;
		
		if(!this.isAlive() || exited || this.closed) {
			throw new IOException("Can't write, alive: " + this.isAlive() + " shutdown: " + exited + " closed: " + this.closed);
		}
		
		t = SystemClock.uptimeMillis();
		long timetogo = 30000;
		
		// A nonzero timeout is an absolute uptimeMillis deadline; for example, now plus 5000 caps
		// the wait at 5000 ms instead of 30000.
		if(timeout != 0 && timetogo > timeout - t) {
			timetogo = timeout - t;
		}
		
		try {
			while(!closed && running && isAlive() && !exited && pool.isEmpty() && timetogo >= 0) {
				this.wait(Math.max(timetogo, 1));
				timetogo = 30000;
                t = SystemClock.uptimeMillis();
				
                //If timeToGo < 0 then the while loop is terminated.
				if(timeout != 0 && timetogo > timeout - t) {
					timetogo = timeout - t;
				}				
			}
		} catch (InterruptedException e) {
			if(failure == null) {
				failure = new IOException(e);
			}
		} finally {
			// A passed deadline yields 0 rather than an error, while an empty pool means the
			// thread stopped, so the thread is marked closed and the stored failure is thrown.
			if (timetogo < 0) {
				return 0;
			}
			if(pool.isEmpty()) {
				this.closed = true;
				if(failure != null) {
					throw failure;
				} else {
					throw new IOException();
				}
			}
		}
		
		buf = (ByteBuffer)pool.remove();
		
		if(header != null) {
			buf.put(header);
		}
		
		if(length > buf.remaining()) {
		    count = buf.remaining();
		} else {
			count = length;
		}
		
		/* Framing check: avoid a write whose end falls on a multiple of 512 bytes. */
		if(((buf.position() + count) % 512) == 0  && count > 0) {
			count--;
		}
		

	    buf.put(buffer, offset, count);
		buf.flip();
		
		incoming.add(buf);
		this.notifyAll();
		
		return count;
	}
	
	synchronized void waitForBuffers() {
		try {
			// All four buffers back in the pool means every queued chunk has been written.
			while(pool.size() != 4 && !closed && running && isAlive()) {
				this.wait(30000);
			}
		} catch (InterruptedException e) {
			//Do nothing
		}
	}
	
	
	public synchronized boolean waitForConnection( ) throws IOException {
	     while(!connected && isAlive() && !this.exited) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
	     }
	     
	     return (connected && isAlive() && !this.exited);
	}
}
