/*
 * Accepts one client on a server socket channel shared through TcpInBearer and exposes it as a
 * Transport. isAvailable opens a selector, registers the shared server channel for accept, blocks
 * until a client arrives or disconnect closes the selector, and stores the accepted SocketChannel
 * in clientChannel. The stream getters and getLabel then work on that channel, while getName
 * builds a display string of the local addresses. disconnect raises closing, closes the client
 * channel and wakes and closes the selector, so a blocked isAvailable returns. TcpInBearer's
 * static fields are read under the TcpInBearer class lock; selector and its lifetime are guarded
 * by this instance's lock.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

import com.velnenor.drabefen.service.DrabeFenServerDebug;
import com.velnenor.drabefen.service.NetworkInterfaceEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class TcpServerConnection implements Transport {

    /**
     * Null until isAvailable accepts a client, and set back to null by disconnect; the stream and
     * label methods read it without locking.
     */
    SocketChannel clientChannel;
    /**
     * Non-null only while an isAvailable call is setting up or waiting, which also stops a second
     * accept from starting on the same connection.
     */
    private Selector selector;
    /**
     * Volatile so a disconnect on another thread is seen by the accept loop; isAvailable resets it
     * to false when it finishes.
     */
    private volatile boolean closing;
    final TcpInBearer owner;

    /**
     * Creates a connection accepted through the TCP server of the given bearer.
     *
     * @param owner
     *            TcpInBearer
     * @param source
     *            port
     */
    public TcpServerConnection(final TcpInBearer owner, final int source) {

        this.owner = owner;

        this.clientChannel = null;
        this.selector = null;
        this.closing = false;
        // Passes the source port to the static TcpInBearer.create; isAvailable later takes its
        // server channel from TcpInBearer's static field, not from this object.
        TcpInBearer.create(source);
    }

    /**
     * Appends the separator only when another element follows, so ["a","b","c"] with ", " gives
     * "a, b, c" and an empty list gives "".
     */
    private String joinWithSeparator(Collection list, String separator) {
        StringBuffer sb = new StringBuffer();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            sb.append(iter.next());
            if (iter.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Returns true at the first address on any interface that is neither loopback nor link-local,
     * IPv4 or IPv6. It returns false when none qualifies or when enumeration throws a
     * SocketException, which is logged.
     */
    private boolean hasNonLoopbackAddress() {
        try {
            Enumeration<NetworkInterface> e = NetworkInterfaceEx.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                Enumeration<InetAddress> ienum = ni.getInetAddresses();
                while (ienum.hasMoreElements()) {
                    InetAddress inetAddress = ienum.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return true;
                    }
                }
            }
        } catch (SocketException se) {
            TcpInBearer.LOG.log(Level.SEVERE, "getLocalAddress(): exception", se);
        }
        return false;
    }

    /**
     * @see Transport#isAvailable()
     */
    @Override
    public boolean isAvailable() throws ProtocolException2 {

        // The result is true only when accept returned a channel. It is false when another call is
        // already waiting, the selector cannot be opened, or the wait ends through disconnect or
        // an exception.
        ServerSocketChannel serverChannel;
        boolean accepted = false;
        boolean selectNeeded = false;
        if (DrabeFenServerDebug.DBG) {
            TcpInBearer.LOG.info("establishing");
        }
        synchronized (this) {
            if (selector != null) {
                // There is already a selector registered to the channel, which
                // means we are already trying to accept incoming connections.
                return false;
            }

            synchronized (TcpInBearer.class) {
                serverChannel = TcpInBearer.serverChannel;
                // The address check runs only when neither listenAny nor localOnly is set. With no
                // routable address it throws ProtocolException2(26) before a selector exists, so
                // selector stays null.
                if (!(TcpInBearer.listenAny || TcpInBearer.localOnly)) {
                    if (!hasNonLoopbackAddress()) {
                        throw new ProtocolException2(26);
                    }
                }
            }
            try {
                // Assigned inside the instance lock so a concurrent disconnect, which takes the
                // same lock, either sees this selector and closes it or has already finished.
                selector = Selector.open();
            } catch (IOException ioe) {
                TcpInBearer.LOG.severe("Exception '" + ioe.getMessage() + "' while opening selector");
                return false;
            }
        }
        try {
            try {
                // Registration and select run outside the lock so disconnect can take it and close
                // the selector while select blocks; the resulting ClosedSelectorException is
                // swallowed below.
                serverChannel.register(selector, SelectionKey.OP_ACCEPT);

                // until disconnect() has been called
                while (closing == false) {
                    try {
                        selector.select();
                        Set<SelectionKey> readyKeys = selector.selectedKeys();
                        Iterator<SelectionKey> it = readyKeys.iterator();
                        while (it.hasNext()) {
                            SelectionKey key = it.next();
                            // Each ready key is removed from the selected set so a later select
                            // does not report it again; accepted is true only when accept actually
                            // returned a channel.
                            it.remove();
                            if (key.isAcceptable()) {
                                clientChannel = serverChannel.accept();
                                accepted = clientChannel != null;
                            }
                        }
                    } catch (SocketTimeoutException ste) {
                        // log it and run the select again
                        TcpInBearer.LOG.severe("Interrupted accept(), retrying");
                        selectNeeded = true;
                    }
                    // The loop runs select once and repeats only after a SocketTimeoutException.
                    // Otherwise it exits, even if nothing was accepted: a ready key leads to
                    // accepted = true, selectNeeded stays false, and the loop breaks.
                    if (!selectNeeded) {
                        break;
                    }
                    selectNeeded = false;
                }
            } catch (ClosedSelectorException cse) {
                // ignore this
            } catch (ClosedChannelException cce) {
                // ignore this
            } finally {
                if (DrabeFenServerDebug.DBG) {
                    TcpInBearer.LOG.info("selector closed");
                }
                // Closed on every exit from the inner block, which cancels this selector's
                // registration on the shared server channel before a later call registers a new
                // one.
                selector.close();
            }
        } catch (IOException e) {
            // Connection cannot be established.
            if (DrabeFenServerDebug.DBG_INSECURE) {
                TcpInBearer.LOG.log(Level.SEVERE, "Exception while accepting", e);
            } else if (DrabeFenServerDebug.DBG) {
                TcpInBearer.LOG.log(Level.SEVERE, "Exception while accepting: " + e);
            }
            // IOExceptions are handed to the owner while any other exception is only logged; in
            // both cases the result is whatever accepted already held.
            owner.handleAcceptException(e);
        } catch (Exception e) {
            if (DrabeFenServerDebug.DBG_INSECURE) {
                TcpInBearer.LOG.log(Level.SEVERE, "Exception while accepting", e);
            } else if (DrabeFenServerDebug.DBG) {
                TcpInBearer.LOG.log(Level.SEVERE, "Exception while accepting: " + e);
            }
        } finally {
            synchronized (this) {
                // Cleared under the lock so a later isAvailable can start, and closing is reset so
                // an earlier disconnect does not end the next accept loop at once.
                selector = null;
                closing = false;
            }
        }
        if (DrabeFenServerDebug.DBG) {
            TcpInBearer.LOG.info("established");
        }
        return accepted;
    }

    /**
     * @see Transport#disconnect()
     */
    @Override
    public void disconnect() {
        if (DrabeFenServerDebug.DBG) {
            TcpInBearer.LOG.info("closing");
        }
        // Set first, so that if the accept loop goes round again it exits instead of starting a
        // new select.
        closing = true;
        // Taken once: the session thread and a new command may both disconnect at the same time.
        SocketChannel channel = clientChannel;
        clientChannel = null;
        if (channel != null) {
            if (DrabeFenServerDebug.DBG) {
                TcpInBearer.LOG.info("closing socket");
            }
            try {
                // Input and output are shut down separately before close, each failure ignored, so
                // a failure in one step does not skip the others.
                channel.socket().shutdownInput();
            } catch (IOException e) {
            }
            try {
                channel.socket().shutdownOutput();
            } catch (IOException e) {
            }
            try {
                channel.close();
            } catch (IOException e) {
                TcpInBearer.LOG.log(Level.SEVERE, "close(): exception", e);
            }
        }
        synchronized (this) {
            if (selector != null) {
                if (DrabeFenServerDebug.DBG) {
                    TcpInBearer.LOG.info("closing selector");
                }
                // wakeup releases a thread blocked in select, and close then ends its loop;
                // isAvailable's finally closes the selector again, which has no effect on a closed
                // selector.
                selector.wakeup();
                try {
                    selector.close();
                } catch (IOException e) {
                    TcpInBearer.LOG.log(Level.SEVERE, "close(): exception", e);
                }
            }
        }
        if (DrabeFenServerDebug.DBG) {
            TcpInBearer.LOG.info("closed");
        }
    }

    /**
     * @see Transport#getInputStream()
     */
    @Override
    public InputStream getInputStream() {
        // A new adapter is built on each call; it reads clientChannel at every read, so the stream
        // follows the connection's current channel.
        return Channels.newInputStream(new SocketInputChannel(this));
    }

    /**
     * @see Transport#getOutputStream()
     */
    @Override
    public OutputStream getOutputStream() {
        // Wraps the channel held at the time of this call; a later accept or disconnect does not
        // change which channel the returned stream writes to.
        return Channels.newOutputStream(clientChannel);
    }

    /**
     * @see Transport#getName()
     */
    @Override
    public String getName() {
        String portPart;

        synchronized (TcpInBearer.class) {
            // Port 5900 gets no suffix, while port 5901 gives ":5901". With boundAddress set, the
            // result is that address plus the suffix and no interfaces are scanned.
            if (TcpInBearer.port == 5900) {
                portPart = "";
            } else {
                portPart = ":" + TcpInBearer.port;
            }
            if (TcpInBearer.boundAddress != null) {
                return TcpInBearer.boundAddress + portPart;
            }
        }

        List tethered = null;
        try {
            // getTetheredIfaces is looked up by reflection; any failure is logged and tethered
            // stays null, so no interface counts as tethered.
            ConnectivityManager mgr = (ConnectivityManager)owner.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Class cls = mgr.getClass();
            Method m = cls.getMethod("getTetheredIfaces", new Class[] {
            });
            String[] faces = (String[])m.invoke(mgr, new Object[] {
            });
            if (faces != null) {
                tethered = Arrays.asList(faces);
            }
        } catch (Exception e) {
            TcpInBearer.LOG.log(Level.SEVERE, "Exception when trying to get currently tethered interfaces", e);
        }

        String hostname;
        try {
            Enumeration<NetworkInterface> e = NetworkInterfaceEx.getNetworkInterfaces();
            ArrayList list = new ArrayList();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                Enumeration<InetAddress> ienum = ni.getInetAddresses();
                boolean interfaceTethered = tethered != null && tethered.contains(ni
                        .getDisplayName());
                while (ienum.hasMoreElements()) {
                    InetAddress inetAddress = ienum.nextElement();
                    // Only IPv4 addresses that are neither loopback nor link-local are listed.
                    if (inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()
                            || !(inetAddress instanceof Inet4Address)) {
                        continue;
                    }
                    if (interfaceTethered) {
                        list.add(0, inetAddress.getHostAddress() + portPart);
                    } else {
                        list.add(inetAddress.getHostAddress() + portPart);
                    }
                }
            }
            // This is an empty string when no address qualifies.
            hostname = joinWithSeparator(list, ", ");
        } catch (SocketException e) {
            TcpInBearer.LOG.log(Level.SEVERE, "getLocalAddress(): exception", e);
            hostname = "unknown";
        }
        return hostname;
    }

    /**
     * @see Transport#getLabel()
     */
    @Override
    public String getLabel() {
        // Returns the peer's address as text, or null when no client is held or the socket reports
        // no connected address.
        if (clientChannel != null) {
            InetAddress addr = clientChannel.socket().getInetAddress();
            if (addr != null) {
                return addr.getHostAddress();
            }
        }
        return null;
    }
}
