package unnamed;

/**
 * Storage and signing backend for DAP attestation, looked up by name or Base64 key.
 */
public interface AttestationStore {
   byte[] TPM_QuoteSignature(byte[] data);

   byte[] getApplicationPublicKey(String name);

   byte[] getDeviceCertificateAsDER(String key);

   byte[] getManufacturerCertificateForTrustRootAsDER(String key);

   boolean measureComponent(String name);

   void setLastNonce(byte[] data);

   boolean isKnownTrustRoot(String key);

   byte[] TPM_Extend();

   byte[] TPM_PCR10_Extend(byte[] data);
}
