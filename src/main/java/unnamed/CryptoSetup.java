package unnamed;

/**
 * Crypto setup that the attestation store runs before its first key operation. The platform's
 * SecureRandom and key providers need no fix-up from API 19 on, and minSdkVersion is 23, so there
 * is nothing to install here.
 */
class CryptoSetup {

    static void init() {
    }
}
