package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A 16-byte licence serial number, shown as hexadecimal digits.
 */
public class HexDigits {

    private final byte[] digits = new byte[16];

    public HexDigits(DataInput input) throws IOException {
        input.readFully(digits);
    }

    public byte[] toBytes() {
        return digits.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HexDigits && Arrays.equals(digits, ((HexDigits) obj).digits);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(digits);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(digits.length * 2);
        for (int i = 0; i < digits.length; i++) {
            sb.append(String.format("%02x", digits[i] & 0xff));
        }
        return sb.toString();
    }
}
