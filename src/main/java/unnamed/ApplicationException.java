/*
 * Checked exception carrying a numeric code; failed lookups here use 810.
 */
package unnamed;

public class ApplicationException extends Exception {
    public int code;

    public ApplicationException(int ncode) {
        code = ncode;
    }

}
