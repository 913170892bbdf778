/*
 * Tracks which paired API calls are open, as bits in an int mask: 2 for event mapping and 4 for
 * framebuffer blocking. Begin calls set a bit and end calls clear it. An end whose bit is not set
 * logs the expected and current flags and throws ProtocolException2. Framebuffer blocks nest
 * through a depth counter, and every entry point is synchronized on the tracker.
 */
package unnamed;

import android.util.SparseArray;

import java.util.logging.Level;
import java.util.logging.Logger;

class ApiCallTracker
{
    private static final Logger log = Logger.getLogger("com.lantarex.serversdk");
    private static final SparseArray flagNames = new SparseArray();
    private int flags;
    private int blockDepth;

    ApiCallTracker()
    {
        flagNames.put(2, "event mapping");
        flagNames.put(4, "framebuffer blocking");
        blockDepth = 0;
    }

    // Builds a readable list of the names of all flags set in i.
    private String describeFlags(int i)
    {
        String s1;
        if (i == 0)
        {
            s1 = "(None)";
        }
        else
        {
            StringBuilder stringbuilder = new StringBuilder();
            for (int j = 0; j < flagNames.size(); j++)
            {
                int k = flagNames.keyAt(j);
                String s = (String)flagNames.valueAt(j);
                // A name is listed when all bits of its key are in i, so i = 6 yields "(event
                // mapping, framebuffer blocking)" and a mask with only unnamed bits, such as 8,
                // yields "()".
                if ((i & k) == k)
                {
                    if (stringbuilder.length() > 0)
                        stringbuilder.append(", ");
                    stringbuilder.append(s);
                }
            }
            stringbuilder.insert(0, "(");
            stringbuilder.append(")");
            s1 = stringbuilder.toString();
        }
        return s1;
    }

    private void addFlags(int i)
    {
        flags = i | flags;
    }

    private void removeFlags(int i)
        throws ProtocolException2
    {
        ProtocolException2 vncexception;
        // Fails unless every requested bit is set, so removing 2 while flags is 4 throws and
        // leaves the mask unchanged.
        if ((i & flags) != i)
        {
            vncexception = new ProtocolException2(2);
            log.log(Level.SEVERE, "Invalid API call, expected " + describeFlags(i) + " but have " + describeFlags(flags), vncexception);
            throw vncexception;
        }
        flags = flags & ~i;
    }

    synchronized void beginEventMapping()
    {
        addFlags(2);
    }

    synchronized void beginFramebufferBlock()
    {
        addFlags(4);
        blockDepth = 1 + blockDepth;
    }

    synchronized void endEventMapping()
        throws ProtocolException2
    {
        removeFlags(2);
    }

    synchronized void endFramebufferBlock()
        throws ProtocolException2
    {
        blockDepth = -1 + blockDepth;
        // The bit is cleared only when the depth returns to zero: after two begins, the first end
        // leaves bit 4 set and the second clears it.
        if (blockDepth == 0)
            removeFlags(4);
    }

    synchronized void reset()
    {
        flags = 0;
        blockDepth = 0;
    }
}
