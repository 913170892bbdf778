/*
 * Carries an integer error code alongside the usual message and cause, and supplies static helpers
 * that sort codes into groups: temporary OCSP, nonce mismatch, connection, general failure and
 * permanent. A further helper looks up a readable description for each code. The helpers are
 * separate switches over the same code numbers, so a new code has to be added to every switch it
 * belongs in. DeveloperCertificate tests a status or a caught exception's errorCode against these
 * helpers to decide whether to drop a certificate, revoke it, or shorten the next query delay.
 */
package unnamed;

public class AcmsException extends Exception {
    /**
     * Public and final, so each constructor sets it once and callers read it directly; the four
     * constructors differ only in which of message and cause they pass on to Exception.
     */
    public final int errorCode;

    public AcmsException(int errorCode) {
        this.errorCode = errorCode;
    }

    public AcmsException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public AcmsException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public AcmsException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Returns true for 24 and 25, which getErrorMessage describes as an OCSP internal error and a
     * try-later answer; both labels fall through to the single assignment, and any other value
     * leaves res false.
     */
    public static final boolean isOcspTemporaryError(int errorNumber) {
        boolean res = false;

        switch (errorNumber) {
            case 24:
            case 25:
                res = true;
        }
        return res;
    }

    /**
     * True only for 28, which getErrorMessage describes as an OCSP response that lacks the nonce
     * sent in the request.
     */
    public static final boolean isNonceMismatch(int errorNumber) {
        return errorNumber == 28;
    }

    /**
     * Groups 2 (no internet connection), 3 (nobody answers at the URL) and 20 (certificate
     * database offline); DeveloperCertificate.handleResult caps the manager's next query delay for
     * these.
     */
    public static final boolean isConnectionError(int errorNumber) {
        boolean res = false;

        switch (errorNumber) {
            case 3:
            case 2:
            case 20:
                res = true;
        }
        return res;
    }

    /**
     * Groups 1 (general error) and 4 (out of memory), which handleResult treats the same way as
     * connection errors.
     */
    public static final boolean isGeneralFailure(int errorNumber) {
        boolean res = false;

        switch (errorNumber) {
            case 1:
            case 4:
                res = true;
        }
        return res;
    }

    /**
     * Only the codes listed here are treated as permanent. Unknown or new codes therefore
     * count as not permanent, and callers keep the certificate for them.
     */
    public static final boolean isPermanent(int errorNumber) {
        // The set mixes certificate content failures (revoked, bad format or signature, expiry
        // order, key rules, application ID or common name mismatch) with rejections from the ACMS
        // or OCSP server. Code 21, expiry, is not listed, so handleResult drops an expired
        // certificate but does not revoke it.
        boolean res = false;

        switch (errorNumber) {
            case 19:
            case 22:
            case 23:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
            case 34:
            case 35:
            case 40:
            case 37:
            case 42:
            case 43:
            case 44:
                res = true;
        }
        return res;
    }

    @Override
    public String toString() {
        // Prints only the description for the code plus a trailing space, so any message or cause
        // given to the constructor does not appear in DeveloperCertificate's log lines.
        return AcmsException.getErrorMessage(this.errorCode) + " ";
    }

    /**
     * Maps a code to a fixed description; a code with no case, such as a negative number or any
     * value from 45 to 99, keeps the default placeholder text.
     */
    public static String getErrorMessage(int errorNumber) {
        String res = "<unkown error>";

        switch (errorNumber) {
            // Codes from 0 to 44 cover SDK, certificate, OCSP and ACMS server results, with 0
            // meaning success; codes 100 to 104 concern the application manager and package
            // checks.
            case 0:
                res = "The operation was successful";
                break;
            case 1:
                res = "General error";
                break;
            case 2:
                res = "No internet connection was available so the operation could not be performed";
                break;
            case 3:
                res = "nobody answers at the provided URL";
                break;
            case 4:
                res = "Not enough memory to complete the requested operation";
                break;
            case 5:
                res = "An invalid parameter was supplied to the SDK";
                break;
            case 6:
                res = "The Application Certificate does not contain an entity tag.";
                break;
            case 7:
                res = "The Application Certificate has a later expiration date than the signing root or intermediate certificate.";
                break;
            case 8:
                res = "An intermediate certificate has a later expiration date than the signing root certificate.";
                break;
            case 9:
                res = "The application certificate does not use 2048 bit RSA keys, and SHA-256/SHA-512 signature algorithms.";
                break;
            case 10:
                res = "One of the intermediates certificates does not use 4096 bit RSA keys and SHA-512 signature algorithms.";
                break;
            case 11:
                res = "The root certificate does not use 4096 bit RSA keys and SHA-512 signature algorithms.";
                break;
            case 13:
                res = "The given runtime ID does not match the one given in the certificate.";
                break;
            case 14:
                res = "The given platform ID does not match the one given in the certificate.";
                break;
            case 15:
                res = "The given application ID does not match the one given in the certificate.";
                break;
            case 16:
                res = "The given server ID does not match the one given in the certificate.";
                break;
            case 17:
                res = "An intermediate certificate does not have a valid Common Name field.";
                break;
            case 18:
                res = "There is no certificate available for the given application.";
                break;
            case 19:
                res = "The certificate has been revoked.";
                break;
            case 20:
                res = "The Certifcate data base is offline.";
                break;
            case 21:
                res = "The certificate has expired. A new one should be requested.";
                break;
            case 22:
                res = "The certificate format is invalid.";
                break;
            case 23:
                res = "The certificate signature is not valid.";
                break;
            case 24:
                res = "The OCSP server responded with an internal error.";
                break;
            case 25:
                res = "The OCSP server responded with try later.";
                break;
            case 26:
                res = "The response from the OCSP server was not of a valid type.";
                break;
            case 27:
                res = "The  response from the OCSP server did not employ the valid signature algorithm (at least 2048 bit RSA and at least SHA-256).";
                break;
            case 28:
                res = "The response from the OCSP server did not include the nonce value provided by the OCSP request.";
                break;
            case 29:
                res = "The provided license is not valid.";
                break;
            case 30:
                res = "The ACMS client cannot be started because it is not licensed.";
                break;
            case 31:
                res = "The type of the root certificate data has not been set.";
                break;
            case 32:
                res = "The root certificate data has not been set.";
                break;
            case 33:
                res = "The requested extension ID does not exist in the given certificate.";
                break;
            case 34:
                res = "The common name of an intermediate certificate does not match.";
                break;
            case 35:
                res = "The certificate chain failed the OPENSSL verify check";
                break;
            case 36:
                res = "The ACMS Server returned a redirect request";
                break;
            case 37:
                res = "The ACMS Server returned a client error";
                break;
            case 38:
                res = "The ACMS Server returned an unmanaged server error";
                break;
            case 39:
                res = "The ACMS Server returned a reserved ACMS error";
                break;
            case 40:
                res = "The ACMS Server returned a critical reserved ACMS error";
                break;
            case 41:
                res = "The ACMS Server returned a reserved ACMS error";
                break;
            case 42:
                res = "he OCSP server responded with a malformed request response.";
                break;
            case 43:
                res = "The OCSP server responded with a Signature required response.";
                break;
            case 44:
                res = "The OCSP server responded with a unauthorized request response.";
                break;
            // DeveloperCertificate catches code 100 and skips both the log line and the cap on the
            // query delay.
            case 100:
                res = "The DrabeFen Application Manager is not in a valid state for the requested operation";
                break;
            case 101:
                res = "There is no PackageInformation available for the given package name";
                break;
            case 102:
                res = "The given Package does not point to a valid DrabeFen aware application";
                break;
            case 103:
                res = "The certificate xml extension appIdentifier doesn't match the calculated appID";
                break;
            case 104:
                res = "The certificate xml extension appIdentifier doesn't have a valid xml extension";
                break;
        }
        return res;
    }
}
