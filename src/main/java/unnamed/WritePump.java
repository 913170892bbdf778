/*
 * Writer stage that drains a queue of ByteBuffers to an OutputStream. Producers call pushBuffer,
 * which appends a buffer and wakes the writer. pumpData takes buffers in FIFO order, writes each
 * one and returns it to the owner through pullBuffer. After a stop it keeps writing until the
 * queue is empty. An IOException or other Throwable makes it call the owner's notifyStop, then
 * notifyStart, before rethrowing; any non-IO Throwable is wrapped as ProtocolException2 code 102.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.logging.Logger;

class WritePump extends DataPump
{

    /** The logger. */
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    /** The stream. */
    private OutputStream stream;

    /** The queue. */
    private LinkedList queue;

    @Override
    void pumpData()
        throws IOException, ProtocolException2
    {
        ByteBuffer bytebuffer;
        try
        {
            do
            {
                bytebuffer = takeNext();
                if (bytebuffer == null)
                    break;
                // Writes from index 0 up to limit and ignores position, so each buffer must hold
                // its data from index 0 and have an accessible backing array.
                stream.write(bytebuffer.array(), 0, bytebuffer.limit());
                owner.pullBuffer(bytebuffer);
            }
            while (isRunning() || !queue.isEmpty());
        }
        catch (IOException ioexception)
        {
            logger.severe("Caught IOException in doPump");
            owner.notifyStop();
            owner.notifyStart();
            throw ioexception;
        }
        catch (Throwable throwable)
        {
            owner.notifyStop();
            owner.notifyStart();
            throw new ProtocolException2(102, new UndeclaredThrowableException(throwable, "Throwable from bearer"));
        }
    }

    /**
     * Take next.
     * 
     * @return the byte buffer
     */
    synchronized private ByteBuffer takeNext()
    {
        // Waits while the queue is empty and the pump runs. stopRunning's notifyAll and interrupt
        // end the wait; pollFirst then returns null on an empty queue, and pumpData stops.
        while (queue.isEmpty() && isRunning()) 
            try
            {
                wait();
            }
            catch (InterruptedException interruptedexception) { }
        return (ByteBuffer)queue.pollFirst();
    }

    /**
     * Push buffer.
     * 
     * @param bytebuffer
     *            the buffer to the push
     */
    synchronized void pushBuffer(ByteBuffer bytebuffer)
    {
        queue.add(bytebuffer);
        notifyAll();
    }

    /**
     * Instantiates a new write pump.
     * 
     * @param serverthread
     *            the serverthread
     * @param outputstream
     *            the output stream
     */
    public WritePump(ServerThread serverthread, OutputStream outputstream)
    {
        super(serverthread);
        stream = outputstream;
        queue = new LinkedList();
        setName("WritePump");
    }
}
