/*
 * Runs 7 seconds after startPairing connects missing profiles and reports the outcome. The state
 * is 0 if every requested profile is connected, 11 if only some are, and 2 if none are; the
 * pending request is then cleared.
 */
package unnamed;

class CheckConnectionTask implements Runnable {

  final BluetoothAudioExtension extension;

  CheckConnectionTask(BluetoothAudioExtension extension) {
    this.extension = extension;
  }

  public void run() {
  	if (extension.address.length() == 0) {
  		return;
  	}

    extension.profiles.prepareConnection(extension.address);

    int[] flagsArray = new int[1];
    extension.getProfileFlags(extension.address, flagsArray);

  	int resultState = 0;

  	// Example: requested 6 and connected 2 give 6 & ~2 = 4, and since 2 is nonzero the state is
  	// 11.
  	if ((extension.flags & ~flagsArray[0]) != 0) {
  		resultState=flagsArray[0] != 0 ? (byte)11 : (byte)2;
  	}

  	extension.sendConnectionState(extension.connection, extension.channel, (byte)resultState, flagsArray[0], extension.address);

  	extension.address = "";
  	extension.pin = "";
  	extension.flags = 0;
  }
}
