/*
 * Base worker thread that moves 16384-byte ByteBuffers between two lists under its own monitor:
 * run takes each buffer from incoming, passes it to the subclass's process, and returns it to
 * pool, while callers take from pool and feed incoming. Each state change calls notifyAll so
 * waiting callers recheck. An interrupt or IOException is stored in failure and ends the loop, and
 * exited is then set. claim and shutdown toggle closed so only one owner holds the thread at a
 * time.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.logging.Level;

abstract class IoThread extends Thread {
	
	protected IOException failure;
	protected byte[] header;
	protected boolean running;
	protected boolean exited,closed;
	protected LinkedList incoming,pool;

	/**
	 * Starts closed, to be claimed by its first owner, with four buffers of an accessory packet's size
	 * in the given list: free for writing (writer's pool) or to be filled (reader's incoming).
	 */
	IoThread(boolean buffersInPool) {
		running = true;
		closed = true;
		incoming = new LinkedList();
		pool = new LinkedList();
		for (int i = 0; i < 4; i++) {
			(buffersInPool ? pool : incoming).add(ByteBuffer.allocate(16384));
		}
	}
	
	synchronized void claim() throws ProtocolException2 {
		if (!closed)
			throw new ProtocolException2(24);
		closed = false;
	}
	
	protected abstract void process(ByteBuffer buffer) throws IOException;
	
	synchronized void setHeader(byte[] header) {
		this.header = header;
	}
	
	synchronized void shutdown() {
		closed = true;
		header = null;
		this.notifyAll();
	}
	
	@Override
	public void run() {

		// Signal that the thread has started
		synchronized(this) {
			this.notifyAll();
		}

		try {
			while(running) {
				try {
					ByteBuffer buffer;
					synchronized(this) {
						while(incoming.isEmpty() && running) {
							this.wait();
						}
				
						buffer = (ByteBuffer)incoming.poll();
						// This break ends the whole worker loop, and the finally below still
						// notifies waiters.
						if(!running || buffer == null) {
							break;
						}
					}
				
					process(buffer);
					synchronized(this) {
						pool.add(buffer);
					}
				} catch (InterruptedException e) {
					failure = new IOException(e);
					break;
				} catch (IOException e) {
					AapBearerProvider.log.log(Level.SEVERE, "IoThread failure", e);
					failure = e;
					break;
				} finally {
					synchronized(this) {
						this.notifyAll();
					}
				}
			}
		} catch (Throwable t) {
			AapBearerProvider.log.log(Level.SEVERE, "Received unexpected throwable", t);
			// A failure already recorded by the loop is kept, so the unexpected throwable only
			// fills an unset one.
			if (failure == null) {
				if (t instanceof IOException) {
					failure = (IOException) t;
				} else {
					failure = new IOException(t);
				}
			}
		} finally {
			synchronized(this) {
				AapBearerProvider.log.severe("Thread " + getClass().getName() + " is quiting");
				exited = true;
				this.notifyAll();
			}
		}
	}
}
