package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements armoring of license data. It strips off the header and
 * the footer and exports the contents, which should be Base64-encoded.
 */
public class ArmoredInputStream extends InputStream {

    /**
     * The license
     */
    final License license;

    /**
     * Buffer
     */
    private byte[] buffer = new byte[1024];

    /**
     * Buffer size
     */
    private int bufferSize = 0;

    /**
     * Read position
     */
    private int readPos = 0;

    /**
     * The source
     */
    private InputStream source;


    /**
     * State
     */
    private int state;

    /**
     * Constructor
     * @param license the license
     * @param source the source data
     * @throws IOException if there's an i/o error
     * @throws ResourceException if the armoring is invalid
     */
    public ArmoredInputStream(License license, InputStream source) throws IOException, ResourceException {
        this.license = license;
        this.source = source;

        // The states are: 0 while searching for the start marker, 2 while collecting the body, 3
        // once the body is ready to read, and 4 once it is exhausted.
        state = 0;

        for (;;) {
            switch (state) {
            case 0:
                readHeader();
                break;
            case 2:
                readBody();
                break;
            default:
                return;
            }
        }
    }

    /**
     * Read a line, looking for the start marker and the version after it
     * @throws IOException if there is an i/o error
     * @throws ResourceException if there is a resource error
     */
    private void readHeader() throws IOException, ResourceException {
        // A value of -1 means the version has not been parsed yet. The digits that directly follow
        // the start marker on the same line are taken as the version.
        license.version = -1;
        int version = 0;
        int index = 0;
        int c;
        do {
            c = source.read();
            // Version digits are parsed only once the marker has matched. The state change happens
            // after this check, so the first character parsed is the one after the marker.
            if (state == 2 && license.version == -1) {
                if (isWhitespace((char)c) || isSeparator((char)c) || c == -1) {
                    license.version = version;
                } else if (c >= '0' && c <= '9') {
                    version = version * 10 + (c - '0');
                } else {
                    throw new ResourceException(ResourceException.MESSAGE_3);
                }
            }
            if (c == -1) {
                throw new ResourceException(ResourceException.MESSAGE_0);
            }
            if (state == 0) {
                // On a mismatch the match restarts at zero without rechecking the current
                // character as a possible new first byte.
                if (License.startMarker[index] == (byte)c) {
                    ++index;
                } else {
                    index = 0;
                }
                if (index == License.startMarker.length) {
                    state = 2;
                }
            }
        } while (c != '\n');
    }

    private boolean isWhitespace(char c) {
        // This covers tab through carriage return, the information separators 0x1C to 0x1F, and
        // the space character.
        return c == ' ' || (c >= '\t' && c <= '\r') || (c >= 0x1c && c <= 0x1f);

    }

    /**
     * Read the body of the license
     * @throws IOException if there is an i/o error
     * @throws ResourceException if there is a resource error
     */
    private void readBody() throws IOException, ResourceException {
        // start records where this line began. If the line turns out to be the end marker, the
        // buffer is cut back to that point so the marker text is not passed on as body data.
        int start = bufferSize;
        int version = 0;
        int index = 0;
        int c;
        do {
            c = source.read();
            if (state == 3) {
                if (isWhitespace((char)c) || isSeparator((char)c) ||  c == -1) {
                    // The version after the end marker must equal the one given after the start
                    // marker.
                    if (version != license.version) {
                        throw new ResourceException(ResourceException.MESSAGE_3);
                    }
                    /* Drop the end marker line from the buffer */
                    bufferSize = start;
                    return;
                } else if (c >= '0' && c <= '9') {
                    version = version * 10 + (c - '0');
                } else {
                    throw new ResourceException(ResourceException.MESSAGE_3);
                }
            }
            if (c == -1) {
                throw new ResourceException(ResourceException.MESSAGE_1);
            }
            if (!isWhitespace((char)c)) {
                // The buffer doubles whenever it fills, so the body size has no fixed limit.
                if (bufferSize == buffer.length) {
                    byte newBuffer[] = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                    buffer = newBuffer;
                }
                buffer[bufferSize++] = (byte)c;
            }

            if (state == 2) {
                if (License.endMarker[index] == (byte)c) {
                    ++index;
                } else {
                    index = 0;
                }
                if (index == License.endMarker.length) {
                    state = 3;
                }
            }
        } while (c != '\n');
    }

    private boolean isSeparator(char c) {
        return c == '-' || c == '_';
    }

    /**
     * Read a byte
     * @return the byte read
     */
    @Override
    public int read() {
        // Data is only served from state 3. After the first -1 the state moves to 4, and every
        // later read also returns -1.
        if (state == 3) {
            if (readPos < bufferSize) {
                return buffer[readPos++] & 0xff;
            } else {
                state = 4;
                return -1;
            }
        }
        return -1;
    }

}
