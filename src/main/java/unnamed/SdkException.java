package unnamed;

/**
 * Exception for SDK errors.
 */
public class SdkException extends Exception {
}
