package unnamed;

import android.util.Base64;

import java.io.IOException;

/**
 * Inputs are supposed to be Base64-encoded. String implementation
 * of the decoder.
 */
public class Base64StringEncoder extends CommandParser {
    @Override
    protected byte[] loadBytes(String input) throws IOException {
        byte[] data = input.getBytes();
        // Input not a multiple of four is padded, e.g. 6 bytes grow to 8.
        if (data.length % 4 != 0) {
            // Pad the input up to a multiple of four with '=' characters.
            byte[] temp = new byte[data.length + 4 - data.length % 4];
            // The last three slots are set before copying, so data overwrites those within its
            // length.
            temp[temp.length - 3] = (byte) '=';
            temp[temp.length - 2] = (byte) '=';
            temp[temp.length - 1] = (byte) '=';
            System.arraycopy(data, 0, temp, 0, data.length);
            data = temp;
        }
        // The last argument is passed to the decoder as flags.
        return Base64.decode(data, 0, data.length, 16);
    }
}
