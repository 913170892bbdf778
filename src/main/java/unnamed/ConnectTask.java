/*
 * Runs a pending connect request through startPairing on the handler, reading the request from the
 * extension's shared fields.
 */
package unnamed;

class ConnectTask implements Runnable {

  final BluetoothAudioExtension extension;

  ConnectTask(BluetoothAudioExtension extension) {
    this.extension = extension;
  }

  public void run() {
      String thisAddress = extension.address;
      String thisPin = extension.pin;
      int thisFlags = extension.flags;

      // The fields are cleared before the call because startPairing may store them again when it
      // has to wait.
      extension.address = "";
      extension.pin = "";
      extension.flags = 0;

      extension.startPairing(extension.connection, extension.channel, thisFlags, thisAddress, thisPin);
    }
}
