package unnamed;

/**
 * Storage and signing backend for DAP attestation, looked up by name or Base64 key.
 */
public interface AttestationStore {
   byte[] verifyData(byte[] data);

   byte[] readValue(String name);

   byte[] readCert(String key);

   byte[] readKey(String key);

   boolean isTrusted(String name);

   void setPlatformData(byte[] data);

   boolean hasEntry(String key);

   byte[] readRoot();

   byte[] signData(byte[] data);
}
