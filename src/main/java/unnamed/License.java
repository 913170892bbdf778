package unnamed;

import android.util.Base64;
import android.util.Base64InputStream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * This class represents a license. The license is initially constructed with
 * no contents. To set the license contents, load a license from a stream using
 * {@link #load(InputStream)}
 */
public abstract class License {

    /**
     * The features that are always known
     */
    public static final Uuid defaultFeatures[] = { 
        UuidConstants.ID_0,
        UuidConstants.ID_1,
        UuidConstants.ID_2,
        UuidConstants.ID_3,
        UuidConstants.ID_4,
        UuidConstants.ID_5,
        UuidConstants.ID_6,
        UuidConstants.ID_7,
        UuidConstants.ID_8,
        UuidConstants.ID_9,
        UuidConstants.ID_10,
        UuidConstants.ID_11,
        UuidConstants.ID_12,
        UuidConstants.ID_13,
        UuidConstants.ID_14,
        UuidConstants.ID_15,
        UuidConstants.ID_16,
        UuidConstants.ID_17,
        UuidConstants.ID_18,
        UuidConstants.ID_356,
        UuidConstants.ID_19,
        UuidConstants.ID_20,
        UuidConstants.ID_21,
        UuidConstants.ID_22,
        UuidConstants.ID_23,
        UuidConstants.ID_24,
        UuidConstants.ID_25,
        UuidConstants.ID_26,
        UuidConstants.ID_27,
        UuidConstants.ID_34,
        UuidConstants.ID_250,
        UuidConstants.ID_284,
        UuidConstants.ID_285,
        UuidConstants.ID_334,
        UuidConstants.ID_377
    };

    /**
     * The start marker
     */
    final static byte[] startMarker = decode(0, 168).getBytes();

    /**
     * The end marker
     */
    final static byte[] endMarker = decode(1, 27).getBytes();


    /**
     * Version
     */
    int version;    

    /**
     * Public key
     */
    private KeyInfo publicKey;

    /**
     * Serial number
     */
    HexDigits serialNumber;

    /**
     * Expiry date
     */
    private ExpiryDate expiry;

    /**
     * Features
     */
    private Uuid features[];

    /**
     * Requires
     */
    private int requires[][];

    /**
     * Provides
     */
    private int provides[];

    /**
     * Property keys
     */
    private int propertyKeys[];

    /**
     * Property values
     */
    private int propertyValues[];

    /**
     * Instances start empty; every getter that walks features, requires, provides or properties
     * needs a successful load first, or it hits null arrays.
     */
    protected License() {}

    /**
    * Decode a string. The selected table is sorted, then each entry is
    * XORed with the key and negated to give one byte.
    */
   private static String decode(int index, int key)
   {
        // The entries are kept unsorted here; their order only matters after the sort below, so
        // reordering this literal leaves the result unchanged.
        int table0[] = {3353, 533, 2322, 2843, 786, 4882, 4628, 4382, 6007, 
            1040, 1310, 5380, 4123, 3959, 1911, 2053, 3073, 1561, 2582, 6145, 
            5650, 3604, 5145};
        int table1[] = {938, 3752, 2738, 4263, 1718, 4513, 1184, 673, 2213, 
            4013, 5281, 3239, 5047, 2472, 2986, 5810, 1953, 4778, 3524, 5572, 
            1476};
        int table[][] = { table0, table1 };

        byte[] decoded = new byte[table[index].length];
        String ret = "";

        // The sort works in place on this call's own array, so repeated calls always see the same
        // unsorted literal and give the same result.
        Arrays.sort(table[index]);

        for (int i = 0; i < decoded.length; ++i) {
            // Only the low eight bits of each XOR survive the byte cast, so table values above 255
            // are fine. For example, with entry 5 and key 1, 5 ^ 1 = 4, and ~4 as a byte is 0xFB.
            decoded[i] = (byte)~(table[index][i] ^ key);
        }
        // The named charset is required on every Java platform, so the catch branch is not
        // expected to run.
        try {
           ret = new String(decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            /* ret is already "" anyway; do nothing */
        }

        return ret;
   }

    /**
     * Check for known feature 
     * @param prefix the prefix
     * @return if the feature with the given prefix is known 
     */
    private boolean isKnownFeature(int prefix) {
        // Features read from this license are checked first, then the built-in defaults. A prefix
        // found in either list is accepted.
        for (int i = 0; i < features.length; i++) {
            if (features[i].getPrefix() == prefix) {
                return true;
            }
        }
        for (int i = 0; i < defaultFeatures.length; i++) {
            if (defaultFeatures[i].getPrefix() == prefix) {
                return true;
            }
        }
        return false;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Get a property from the properties area
     * @param key the key
     * @return the property with the given key, or -1 if there is none
     */
    public int getProperty(int key) {
        // This is a linear scan, and the first matching key wins when keys repeat. A stored value
        // of -1 cannot be told apart from a missing key.
        for (int i = 0; i < propertyKeys.length; i++) {
            if (propertyKeys[i] == key) {
                return propertyValues[i];
            }
        }
        return -1;
    }

    /**
     * Verify a block
     * @param src the source data
     * @param dest the destination data
     * @throws IOException if the block is invalid
     */
    protected abstract int verify(byte[] src, byte[] dest) throws IOException;

    /**
     * Read features
     * @param input the input stream
     * @throws IOException if there is an i/o error
     */
    void readFeatures(DataInput input) throws IOException {
        // Each feature record is a 4-byte prefix followed by 16 data bytes. The count is an
        // unsigned short, 0 to 65535.
        int feature_count = input.readUnsignedShort();
        features = new Uuid[feature_count];
        for (int i = 0; i < feature_count; i++) {
            int prefix = input.readInt();
            byte[] data = new byte[16];
            input.readFully(data);
            features[i] = new Uuid(prefix, data);
        }
    }

    /**
     * Load a license from a stream, verifying it. This method should be
     * called before any other method is invoked, except for the constructor. 
     * @param ins the stream supplying the license
     * @throws ResourceException if the license is invalid
     */
    public void load(InputStream ins) throws ResourceException {
        try {
            // The layers unwrap from the inside out: armor text, then Base64, then RSA-signed
            // blocks. The armor constructor reads the whole header and body at once and sets the
            // version, which the signed stream needs to pick its key.
            InputStream block_ins = 
                new SignedBlockInputStream(this,
                    new Base64InputStream(new ArmoredInputStream(this, ins), Base64.DEFAULT)
                );
            DataInputStream input = new DataInputStream(block_ins);

            /* Read expiry date */
            expiry = new ExpiryDate(input);

            // The sections must be read in this order. Requires and provides are checked against
            // the features, so features must come first.
            readFeatures(input);

            /* Read requires */
            readRequires(input);

            /* Read provides */
            readProvides(input);

            /* Read properties */
            readProperties(input);

            /* Check there's no more data */
            if (block_ins.read() != -1) {
                // Trailing bytes after the properties section count as an invalid license.
                throw new ResourceException(ResourceException.MESSAGE_8);
            }
        } catch (IOException e) {
            // The serial number is only set once the first block header has been read. A failure
            // before that reports a null serial.
            throw new ResourceException(e.getMessage(), serialNumber);
        }
    }

    /**
     * Get a feature within this license. Returns null if the feature does not
     * exist in the license.
     * @param prefix the prefix for a feature
     * @return the feature
     */
    public Uuid getFeature(int prefix) {
        // Returns the first feature with a matching prefix, or null if none matches.
        for (int i = 0; i < features.length; i++) {
            if (features[i].getPrefix() == prefix) {
                return features[i];
            }
        }
        return null;
    }

    /**
     * Gets this license's public key.
     *
     * @return the public key
     * @throws ResourceException if the license version is not supported 
     */
    public KeyInfo getPublicKey() throws ResourceException {
        // Version 0 returns whatever key is already stored, which is null unless set elsewhere. A
        // key that is already set is reused. Otherwise only version 1 is supported.
        if (version == 0 || publicKey != null) {
            /* nothing */
        } else {
            switch (version) {
            case 1:
                publicKey = new DefaultKeyInfo();
                break;
            default:
                throw new ResourceException(ResourceException.MESSAGE_3);    
            }
        }
        return publicKey;
    }

    /**
     * Read requires
     * @param input the input stream
     * @throws IOException if there is an i/o error
     * @throws ResourceException other exception
     */
    void readRequires(DataInput input) throws IOException, ResourceException {
        // This is a list of groups. Within each group, every entry must be a known feature prefix,
        // checked against the features read so far and the defaults.
        int require_count = input.readUnsignedShort();
        requires = new int[require_count][];
        for (int i = 0; i < require_count; i++) {
            int oneof_count = input.readUnsignedShort();
            requires[i] = new int[oneof_count];
            for (int j = 0; j < oneof_count; j++) {
                int prefix = input.readInt();
                if (!isKnownFeature(prefix)) {
                    throw new ResourceException(ResourceException.MESSAGE_6);
                }
                requires[i][j] = prefix;
            }
        }
    }

    /**
     * Get the serial number
     * @return the serial number
     */
    public HexDigits getSerialNumber() {
        return serialNumber;
    }

    /**
     * Read provides
     * @param input the input stream
     * @throws IOException if there is an i/o error
     * @throws ResourceException if there is an exception
     */
    void readProvides(DataInput input) throws IOException, ResourceException {
        // Every provided prefix must be a known feature. The first unknown prefix fails the whole
        // load.
        int provide_count = input.readUnsignedShort();
        provides = new int[provide_count];
        for (int i = 0; i < provide_count; i++) {
            int prefix = input.readInt();
            if (!isKnownFeature(prefix)) {
                throw new ResourceException(ResourceException.MESSAGE_6);
            }
            provides[i] = prefix;
        }
    }

    /**
     * Get expiry date
     * @return the expiry date
     */
    public ExpiryDate getExpiry() {
        return expiry;
    }

    /**
     * Read properties
     * @param input the input stream
     * @throws IOException if there is an i/o error
     */
    void readProperties(DataInput input) throws IOException {
        // Keys and values are read as interleaved 4-byte pairs, so both arrays always have the
        // same length.
        int property_count = input.readUnsignedShort();
        propertyKeys = new int[property_count];
        propertyValues = new int[property_count];
        for (int i = 0; i < property_count; i++) {
            propertyKeys[i] = input.readInt();
            propertyValues[i] = input.readInt();
        }
    }

    /**
     * Get the features provided by this license.
     * @return the features provided
     */
    public int[] getProvides() {
        // A copy is returned so that callers cannot change the license's own array.
        int provides_copy[] = new int[provides.length];
        System.arraycopy(provides, 0, provides_copy, 0, provides.length);
        return provides_copy;
    }

    /**
     * Check the license against its expiry date.
     * @return the result of the expiry date check
     */
    public boolean isValid() {
        return expiry.isExpired();
    }

    /**
     * Return string describing the license
     * @return string describing the license
     */
    @Override
    public String toString() {
        // The requires, provides and property entries are printed as hexadecimal prefixes.
        StringBuffer buffer = new StringBuffer("License v" + getVersion() + "\n");
        int i;
        buffer.append("serial-number: " + serialNumber + "\n");
        buffer.append("not-valid-after: " + expiry + "\n");
        buffer.append("features:\n");
        for (i = 0; i < features.length; i++) {
            buffer.append("  - " + features[i] + "\n");
        }
        buffer.append("requires:\n");
        for (i = 0; i < requires.length; i++) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < requires[i].length; j++) {
                sb.append("0x" + Integer.toHexString(requires[i][j]) + " ");
            }
            buffer.append("  - " + sb + "\n");
        }
        buffer.append("provides:\n");
        for (i = 0; i < provides.length; i++) {
            buffer.append("  - 0x" + Integer.toHexString(provides[i]) + "\n");
        }
        buffer.append("properties:\n");
        for (i = 0; i < propertyKeys.length; i++) {
            buffer.append("  - 0x" + Integer.toHexString(propertyKeys[i]) 
                + ":0x" + Integer.toHexString(propertyValues[i]) + "\n");
        }
        return buffer.toString();
    }

}
