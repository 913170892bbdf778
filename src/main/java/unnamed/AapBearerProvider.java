/*
 * Opens the first USB accessory the system reports and runs one writer thread and one reader
 * thread over its file descriptor. The threads are kept in static fields, so every provider and
 * every connection in the process shares them. Each session gets a new AapConnection, and that
 * connection runs its handshake over these shared threads. The class lock guards the
 * check-and-open in the constructor and in open. The header arrays are fixed byte sequences that
 * the handshake writes and matches.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import java.util.logging.Logger;

public class AapBearerProvider implements ServerSession {

    /**
     * Shared logger that AapConnection also uses for handshake and close failures.
     */
    static final Logger log = Logger.getLogger("com.lantarex.bearer.aap");

    /**
     * devHeader is written right after the first hello. hostHeader (10 bytes) is what matchMagic
     * compares for framing 1. v02Header (12 bytes) starts every 44-byte hello and every framing-2
     * header.
     */
    static final byte[] devHeader = {(byte)0xff, (byte)0xff, 0, 0, 10, 10, 68, 69, 86};
    static final byte[] hostHeader = {(byte)0xff, (byte)0xff, 0, 0, 10, 10, 72, 79, 83, 84};
    static final byte[] v02Header = {(byte)0xff, (byte)0xff, 0, 0, 10, 10, 118, 48, 50, 0, 0, 0};


    /**
     * These are replaced when the constructor sees a missing or dead writer. Until then, later
     * providers reuse the running pair.
     */
    static ReadThread bearerListener;
    static WriteThread bearerHandle;

    public AapBearerProvider(Context ctx) {
        // The accessory is opened once; later bearers share its running reader and writer.
        synchronized (AapBearerProvider.class) {
            // A live writer means nothing is reopened, so a second provider creates no new
            // threads.
            if (bearerHandle == null || !bearerHandle.isAlive()) {
                UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
                UsbAccessory[] accessories = usb.getAccessoryList();
                // Only the first listed accessory is tried. If the list is null or openAccessory
                // returns null, nothing starts and the static threads keep their old values, which
                // may be null.
                ParcelFileDescriptor accessory = accessories == null ? null : usb.openAccessory(accessories[0]);
                if (accessory != null) {
                    // Both streams wrap the same descriptor, so reads and writes go to the same
                    // accessory.
                    open(new FileInputStream(accessory.getFileDescriptor()),
                            new FileOutputStream(accessory.getFileDescriptor()));
                }
            }
        }
    }

    /**
     * Starts the writer and the reader over the accessory's streams.
     */
    static synchronized void open(InputStream input, OutputStream output) {
        // The reader is constructed with the writer, so the writer must exist first. Neither
        // thread starts until both fields are assigned.
        bearerHandle = new WriteThread(output);
        bearerListener = new ReadThread(input, bearerHandle);
        bearerHandle.start();
        bearerListener.start();
    }


    @Override
    public Transport openSession(CommandParser input, BearerCallback callback) {
        // No handshake happens here; it runs later, when isAvailable is called on the returned
        // connection.
        return new AapConnection(this, this, input);
    }

    @Override
    public ServerInfo2 getServerInfo() {
        return new AapBearerInfo(this);
    }
}
