/*
 * Thread that asks the native bridge for an RSA key of keySize bits, then clears the server's
 * keyGenThread, sets serverState to 0 and sends the key bytes.
 */
package unnamed;

class RsaKeyThread extends Thread
{
    VncServerImpl server;
    private byte key[];
    private int keySize;

    @Override
    public void run()
    {
        VncServerImpl.logger.info("Generating RSA key...");
        key = server.nativeBridge.generateRsaKey(keySize);
        VncServerImpl.logger.info("RSA key generation complete");
        server.keyGenThread = null;
        server.serverState = 0;
        server.sendBytes(key);
    }
}
