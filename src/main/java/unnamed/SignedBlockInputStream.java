package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements a signed content data stream. The contained data is
 * split into RSA-signed blocks, which are decrypted and checked before use.
 */
public class SignedBlockInputStream extends InputStream {

    /**
     * The license
     */
    final License license;

    /**
     * Block index
     */
    private int blockIndex = 0;

    /**
     * Buffer position
     */
    private int bufferPos = 0;

    /**
     * Buffer length 
     */
    private int bufferLen = 0;

    /**
     * The source data
     */
    private InputStream source;

    /**
     * The encrypted data
     */
    private byte encrypted[];

    /**
     * The decrypted data
     */
    private byte decrypted[];
    
    /**
     * Constructor
     * @param license the license
     * @param source the input data source
     * @throws ResourceException if there is a problem with the license
     */
    public SignedBlockInputStream(License license, InputStream source) throws ResourceException {
        this.license = license;
        this.source = source;
        // One block is the key size in bytes. For example, a 2048-bit key gives 256-byte blocks.
        int bufferSize = license.getPublicKey().getKeySize() / 8;
        encrypted = new byte[bufferSize];
        decrypted = new byte[bufferSize];
    }

    /**
     * Fill buffer
     * @throws IOException if there is an i/o error
     */
    private void fillBuffer() throws IOException {
        // The loop keeps reading until a full block is in, because short reads are possible. A
        // clean end before any byte returns with bufferLen 0. A partial block is an error.
        bufferLen = 0;
        while (bufferLen < encrypted.length) {
            int n = source.read(encrypted, bufferLen, encrypted.length - bufferLen);
            if (n == -1) {
                if (bufferLen != 0) {
                    throw new EOFException(ResourceException.MESSAGE_7);
                }
                return;
            }
            bufferLen += n;
        }
        // verify returns the offset where the payload starts after padding. Reading then continues
        // from there up to bufferLen.
        bufferPos = license.verify(encrypted, decrypted);
    }

    /**
     * Read a byte from the input
     * @return the byte read
     * @throws IOException if there is an i/o error
     */
    @Override
    public int read() throws IOException {
        if (bufferPos >= bufferLen) {
            fillBuffer();
            if (bufferLen == 0) {
                return -1;
            }
            // Each block must hold more than the 25 header bytes after its padding; otherwise no
            // payload would remain.
            if (bufferPos + 25 >= bufferLen) {
                throw new EOFException(ResourceException.MESSAGE_4);
            }
            /* Check the block header */
            DataInput input = new DataInputStream(this);
            int signature = input.readInt();
            if (signature != 0x564E4324) {
                throw new IOException(ResourceException.MESSAGE_4);
            }
            int version = input.readInt();
            if (version != license.version) {
                throw new IOException(ResourceException.MESSAGE_4);
            }
            HexDigits serialNumber = new HexDigits(input);
            // The first block sets the license serial number. Later blocks must carry the same
            // serial, and block indexes must run 0, 1, 2 and so on.
            if (blockIndex == 0) {
                license.serialNumber = serialNumber;
            } else {
                if (!serialNumber.equals(license.serialNumber)) {
                    throw new IOException(ResourceException.MESSAGE_4);
                }
            }
            int block = input.readByte();
            if (block != blockIndex) {
                throw new IOException(ResourceException.MESSAGE_4);
            }
            ++blockIndex;
        }

        return decrypted[bufferPos++] & 0xff;
    }

}
