/*
 * Connects a session message channel to the Android Bluetooth stack. onData parses requests that
 * start with a 10-byte header: check, connect, disconnect and version. Each reply carries the same
 * type and is built by createMessage and writeInt, then sent by sendMessage. A connect request
 * runs connectDevice, which may enable the adapter or post ConnectTask, and then startPairing,
 * which either bonds the device (tracking progress through onReceive broadcasts) or connects the
 * missing A2DP and headset profiles and posts CheckConnectionTask. The pending request is held in
 * the shared fields connection, channel, address, pin and flags. invoke receives reflective
 * profile service-listener callbacks and stores the headset and A2DP proxies.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BluetoothAudioExtension extends BroadcastReceiver implements InvocationHandler, DataCallback {

  BluetoothProfiles profiles;

	Context context;
	/**
	 * Protocol version stamped into every outgoing header; onData lowers it to the smaller of this
	 * side's and the peer's version.
	 */
	private int versionMajor = 1;
	private int versionMinor = 1;

	BluetoothAdapter adapter;
	/**
	 * Address, pin and flags of the request in progress; an empty address means nothing is
	 * pending, and the broadcast handler and tasks check this before acting.
	 */
	String address = "";
	String pin = "";
	int flags = 0;

  // Only one connection state message is sent per connect request
  private boolean messageSent = false;

	Object headsetProxy = null;
	Object a2dpProxy = null;

	/**
	 * Set by onReady; while false, sendMessage drops every outgoing message.
	 */
	private boolean extensionEnabled;
	private Handler handler = new Handler();
  Class serviceListenerClass = null;
  Class adapterClass = null;
  Class a2dpClass = null;
  Class headsetClass = null;
  Class deviceClass = null;

	private Runnable connectTask = new ConnectTask(this);
	private Runnable checkTask = new CheckConnectionTask(this);

  Channel channel;
  ClientSession connection;
  private String pendingAddress;

  static final Logger LOG = Logger.getLogger("com.lantarex.bluetooth.audio");

  public BluetoothAudioExtension(Context context) {
    this.context = context;

    // Chooses the profile controller by whether BluetoothProfile$ServiceListener can be loaded;
    // ProxyProfileController is used when it exists and ReflectionProfileController otherwise.
    try {
        serviceListenerClass = Class.forName("android.bluetooth.BluetoothProfile$ServiceListener");
        profiles = new ProxyProfileController(this);
        LOG.info("Bluetooth audio for IceCreamSandwich");
    }
    catch (ClassNotFoundException e) {
      profiles = new ReflectionProfileController(this);
      LOG.info("Bluetooth audio for GingerBread");
    }

    // Each class lookup is independent, so one missing class only leaves its field null;
    // startPairing and getAddressError test deviceClass before relying on it.
    try {
      adapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
    }
    catch (ClassNotFoundException e2) {
      LOG.severe("BluetoothAdapter not available");
    }

    try {
      headsetClass = Class.forName("android.bluetooth.BluetoothHeadset");
    }
    catch (ClassNotFoundException e2) {
      LOG.severe("BluetoothHeadset not available");
    }

    try {
      a2dpClass = Class.forName("android.bluetooth.BluetoothA2dp");
    }
    catch (ClassNotFoundException e2) {
      LOG.severe("BluetoothA2dp not available");
    }

    try {
      deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
    }
    catch (ClassNotFoundException e2) {
      LOG.severe("BluetoothDevice not available");
    }
  }

	/**
	 * Returns 6 for a malformed address, 2 when a profile bit reported by getProfileFlags is not
	 * actually connected, and 0 otherwise. For example, flags[0] = 6 with only A2DP connected
	 * gives value = 2, which differs from 6, so the result is 2.
	 */
	private byte getAddressError(String address) {
		int[] flags = new int[1];
		byte error;

		try {
			error = getProfileFlags(address, flags);
		} catch (IllegalArgumentException e) {

		    // Malformed Address
		    LOG.severe(String.format("Invalid Bluetooth address '%s'", address));
			return 6;
		}

		// When both the flags and the error are zero, the device is not looked up at all; when
		// only the error is nonzero, value and flags[0] are both 0 and the result is 0.
		if ((flags[0] != 0) || (error != 0)) {
			final BluetoothDevice device = adapter.getRemoteDevice(address);

			if (deviceClass == null) {
        return 2;
      }

			int value = 0;
			if (((flags[0] & (1 << 1)) == (1 << 1)) && profiles.isA2dpConnected(device)) {
        value |= (1 << 1);
      }
			if (((flags[0] & (1 << 2)) == (1 << 2)) && profiles.isHeadsetConnected(device)) {
        value |= (1 << 2);
      }

			if (value != flags[0]) {
				return 2;
      }

		}

		return 0;
	}

	byte getProfileFlags(String address, int[] flags) {
	  return profiles.getProfileFlags(address, flags);
	}

	/**
	 * Reassembles a big-endian int, mirroring writeInt; it is used to read the message type and
	 * the connect flags.
	 */
	private int readInt(byte[] message, int index) {
		return 0
        | (message[index + 0] << 24)
        | (message[index + 1] << 16)
        | (message[index + 2] <<  8)
        | (message[index + 3] <<  0);
	}

	/**
	 * Replies to a version request with a 14-byte message: the header followed by the int 6 at
	 * offset 10, sent as type 4.
	 */
	private void sendVersionInfo(ClientSession connection, Channel channel) {
		int messageLength = 14;
		int versionLength = 4;
		int majorIndex = messageLength - versionLength;
		byte[] message = createMessage(messageLength);
		writeInt(message, majorIndex, 6);

		sendMessage(connection, channel, message, messageLength, 4);
	}

	/**
	 * The reply is 15 bytes: state at offset 10 and the flags int at offsets 11–14. When the
	 * address is exactly 17 characters, its bytes are appended at offset 15, giving 32 bytes.
	 */
	void sendConnectionState(ClientSession connection, Channel channel, byte state, int flags, String address) {
		if (this.messageSent) {
			return;
		}

		this.messageSent = true;

		byte[] insert = null;
		int messageLength = 15;
		int deviceLength = 0;
		int flagLength = 4;
		int flagIndex = messageLength - flagLength;

		if (address.length() == 17 /* Bluetooth Address length */) {
			insert = address.getBytes();
			deviceLength = 17;
			messageLength += deviceLength;
		}

		byte[] message = createMessage(messageLength);
		message[10] = state;
		writeInt(message, flagIndex, flags);

		if (insert != null) {
			System.arraycopy(insert, 0, message, flagIndex + flagLength, deviceLength);
		}

		sendMessage(connection, channel, message, messageLength, 2);
	}

	/**
	 * Drives a connect request from any bond state. A bonded device has its missing profiles
	 * connected; otherwise the method registers for pairing and bond broadcasts and waits for
	 * onReceive to call back in.
	 */
	void startPairing(final ClientSession connection, final Channel channel, final int flags, final String address, final String pin) {
		BluetoothDevice device;
    try {
      device = adapter.getRemoteDevice(address);
    }
    catch (IllegalArgumentException e) {
      // Malformed Address
      LOG.severe(String.format("Invalid Bluetooth address '%s'", address));
      sendConnectionState(connection, channel, (byte)6, 0, address);
      return;
    }

		int bondState = device.getBondState();

		if (deviceClass == null) {
      LOG.severe("BluetoothDevice class not defined");
			sendConnectionState(connection, channel, (byte)0xFF, 0, address);
		} else if (BluetoothDevice.BOND_BONDED != bondState) {
			this.connection = connection;
			this.channel = channel;
			this.address = address;
			this.pin = pin;
			this.flags = flags;

			// The same receiver is registered for two filters; one unregisterReceiver(this) call
			// removes both registrations.
			context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
			context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

			if (BluetoothDevice.BOND_NONE == bondState) {
				boolean success = false;

				try {
					Method createBond = deviceClass.getMethod("createBond", (Class[])null);
					success = (Boolean)createBond.invoke(device, (Object[])null);
				} catch (Exception e) {
				  LOG.log(Level.SEVERE, "Unable to bond with the device", e);
				}

				// On failure the receiver is removed and the pending fields are cleared, so later
				// broadcasts for this request are not acted on.
				if (!success) {
					context.unregisterReceiver(this);
					sendConnectionState(connection, channel, (byte)9, 0, address);
					this.address = "";
					this.pin = "";
					this.flags = 0;
				}
			}
			return;
		} else {
				int[] existingFlags = new int[1];
				getProfileFlags(address, existingFlags);
				// Only profiles that are requested but not yet connected are connected. Example:
				// existing 2 (A2DP) and requested 6 give ~2 & 6 = 4, so only the headset is
				// connected.
				int missingFlags = ~existingFlags[0] & flags;

				try {
				  Method setTrust = deviceClass.getMethod("setTrust", new Class[] { boolean.class } );
				  setTrust.invoke(device, true);
				} catch (Exception e3) {
				  LOG.warning("Unable to set device to trusted");
				}

				if ((missingFlags & (1 << 1)) == (1 << 1)) {
				  profiles.connectA2dp(device);
				}
				if ((missingFlags & (1 << 2)) == (1 << 2)) {
				  profiles.connectHeadset(device);
				}

				if (missingFlags != 0) {
					// Any earlier scheduled check is cancelled first so only one outcome check is
					// pending. The request is stored only if the post succeeds, because
					// CheckConnectionTask reads it from these fields.
					this.handler.removeCallbacks(this.checkTask);

					if (this.handler.postDelayed(checkTask, 7000)) {
						this.connection = connection;
						this.channel = channel;
						this.address = address;
						this.pin = pin;
						this.flags = flags;
						return;
					} else {
            LOG.warning("Unable to wait to check outcome of connections");
					}
				}

				int[] resultValue = new int[1];
				getProfileFlags(address, resultValue);

				// Falls through here when nothing was missing or the check could not be scheduled:
				// state 11 if some profile is connected, 2 if none.
				sendConnectionState(connection, channel, resultValue[0] != 0 ? (byte)11 : (byte)2, resultValue[0], address);
				return;
		}
		return;
	}

	/**
	 * The reply is 22 bytes plus up to 17 address bytes at offset 22. Offset 10 holds the status,
	 * 11 whether the adapter is enabled, 12 the pairing byte with an int at 13–16, 17 the profile
	 * error, and 18–21 the flags.
	 */
	private void sendCheckResult(ClientSession connection, Channel channel, String address) {
		byte[] insert = null;
		int messageLength = 22;
		int flagsLength = 4;
		int addressIndex = messageLength;
		int deviceLength = address.length();

		// A longer address is cut to 17 bytes; an empty one adds nothing to the message.
		if (deviceLength > 17) {
			deviceLength = 17;
    }
		if (deviceLength > 0) {
			messageLength += deviceLength;
			insert = address.getBytes();
		}

    byte[] message = createMessage(messageLength);

		if (this.adapter == null) {
      message[10] = 0x01;
			message[12] = 0x01;
			message[17] = 0x01;
		} else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			message[10] = 0x06;
			message[12] = 0x06;
			message[17] = 0x06;
		} else if (this.adapter.isEnabled()) {
			message[10] = 0x00;
			message[11] = 0x01;

			Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();

			Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
			boolean found = false;
			int pairingIndex = 12;

			while (iterator.hasNext()) {
				BluetoothDevice device = iterator.next();

				// The match is exact and case-sensitive, so an address given in a different letter
				// case is reported as unbonded.
				if (address.compareTo(device.getAddress()) == 0) {
					found = true;
					message[pairingIndex] = 10;
					// For a bonded device, pairing byte 10 is followed by the int -1 (bytes FF FF
					// FF FF).
					writeInt(message, pairingIndex + 1, -1);
					pairingIndex += 1 + flagsLength;
					break;
				}
			}

			if (!found) {
				message[pairingIndex] = 0x00;
				pairingIndex += 1 + flagsLength;
			}

			int[] resultValue = new int[1];
			// The profile error byte and connected flags always go right after the 5-byte pairing
			// block, at offsets 17 and 18.
			message[pairingIndex] = getProfileFlags(address, resultValue);
			writeInt(message, pairingIndex + 1, resultValue[0]);
		} else {
			message[10] = 0x00;
			message[11] = 0x00;
			message[12] = 12;
			message[17] = 0x00;
		}

		if (insert != null) {
			System.arraycopy(insert, 0, message, addressIndex, deviceLength);
		}

		sendMessage(connection, channel, message, messageLength, 1);
	}

	/**
	 * Validates the request in order: no adapter gives 1, a bad address gives 6, and no A2DP or
	 * headset bit gives 5. For example, flags = 1 makes 1 & 6 = 0, so the reply is state 5.
	 */
	private void connectDevice(final ClientSession connection, final Channel channel, final String address, final int flags, final String pin) {
		byte error = 0;

		if (adapter == null) {
			error = 1;
		} else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			error = 6;
		} else if ((flags & ((1 << 1) | (1 << 2))) == 0) {
			error = 5;
		}

		if (error != 0) {
			sendConnectionState(connection, channel, (byte)error, 0, address);
		} else {
			pendingAddress = address;
			final int[] flagsArray = new int[1];

			if (adapter.isEnabled()) {
			  getProfileFlags(address, flagsArray);


				// If every requested profile is already connected, it replies state 0 with the
				// requested flags without going through pairing.
				if ((flagsArray[0] & flags) == flags) {
					sendConnectionState(connection, channel, (byte)0, flags, address);
				} else {
					this.connection = connection;
					this.channel = channel;
					this.flags = flags;
					this.address = address;
					this.pin = pin;

					// The request goes through the handler rather than a direct call; ConnectTask
					// reads it back from the fields stored just above.
					handler.post(connectTask);
				}
			} else if (adapter.enable()) {
				this.connection = connection;
				this.channel = channel;
				this.flags = flags;
				this.address = address;
				this.pin = pin;

				context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			} else {
				sendConnectionState(connection, channel, (byte)12, 0, address);
			}
		}
	}

	/**
	 * Writes the int big-endian; for example, 6 becomes 00 00 00 06.
	 */
	private void writeInt(byte[] message, int index, int value) {
		message[index + 0] = (byte)((value >> 24) & 0xFF);
		message[index + 1] = (byte)((value >> 16) & 0xFF);
		message[index + 2] = (byte)((value >> 8) & 0xFF);
		message[index + 3] = (byte)(value & 0xFF);
	}

  /**
   * Creates a message array with the header bytes (version, type and unused) empty
   */
  private byte[] createMessage(int size) {
		byte[] message = new byte[size];
		for (int i = 10; i < size; i++) {
			message[i] = 0;
		}
    return message;
  }

	/**
	 * Replies with an 11-byte message holding a result byte at offset 10 and, for a 17-character
	 * address, the address at offset 11. The result is 1 with no adapter, 6 for a bad address,
	 * getAddressError when the adapter is enabled, and 0 when it is disabled.
	 */
	private void sendDisconnectResult(ClientSession connection, Channel channel, String address) {
		byte[] insert = null;
		int messageLength = 11;
		int stateLength = 1;
		int deviceLength = 0;
		int stateIndex = messageLength - stateLength;

		byte result = adapter == null ? 1 : !BluetoothAdapter.checkBluetoothAddress(address) ? 6 : this.adapter.isEnabled() ? getAddressError(address) : 0;

		if (address.length() == 17 /* Bluetooth Address length */) {
			insert = address.getBytes();
			deviceLength = 17;
			messageLength += deviceLength;
		}

		byte[] message = createMessage(messageLength);
		message[10] = result;

		if (insert != null) {
			System.arraycopy(insert, 0, message, stateIndex + stateLength, deviceLength);
		}

		sendMessage(connection, channel, message, messageLength, 3);
	}

  /**
   * Send the given message out on the channel
   */
  private void sendMessage(ClientSession connection, Channel channel, byte[] message, int messageLength, int type) {
    // Header layout: offsets 0 and 1 hold the negotiated version, 2–5 the big-endian type, and 6
    // is zero; 7–9 keep the zeros from array creation.
    if (this.extensionEnabled) {
      try {
        message[0] = (byte)(versionMajor & 0xFF);
        message[1] = (byte)(versionMinor & 0xFF);
        writeInt(message, 2, type);
        message[6] = 0;
        connection.write(channel, message, 0, messageLength);

        LOG.info("Sent extension message of type " + type);
      } catch (ProtocolException2 ex) {
        LOG.log(Level.SEVERE, "Unable to send message of type " + type + ", error:" + ex.code, ex);
      }
    }
  }

  public void close() {
		// unregisterReceiver throws when the receiver is not registered, so failures here are
		// ignored on purpose; close is called even when nothing is pending.
		try {
      context.unregisterReceiver(this);
			handler.removeCallbacks(checkTask);
		} catch (Exception e) {
		}

		if (profiles != null) {
      profiles.disable();
		}
	}

  /**
   * Opens the extension's channel and looks up the default Bluetooth adapter
   */
  public void register(ClientSession connection) throws ProtocolException2 {
    connection.openChannel("com.lantarex.bluetooth.audio", this);
    adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null) {
      LOG.info("Bluetooth audio registered successfully");
    } else {
      LOG.info("Failed to register Bluetooth audio");
    }
  }

  @Override
  public void onReady(ClientSession session, Channel channel, boolean ready) {
    // close runs first so that both enabling and disabling begin with no receiver, no scheduled
    // check and profiles disabled.
    close();
    extensionEnabled = ready;
    if (ready) {
      LOG.info("BT Audio extension has been enabled");
      profiles.enable();
    } else {
      LOG.info("BT Audio extension has been disabled");
    }
  }

  @Override
  public void onData(ClientSession session, Channel channel, byte[] data, int startIndex, int dataLength) {
    if (dataLength < 10) { //if the header isn't complete
      LOG.severe("Message received with incomplete header");
      return;
    }

    // Store the smaller version
    if (data[startIndex] < versionMajor) {
      versionMajor = data[startIndex];
      versionMinor = data[startIndex + 1];
    } else if (data[startIndex] == versionMajor && data[startIndex + 1] < versionMinor) {
      versionMinor = data[startIndex + 1];
    }

    int type = readInt(data, startIndex + 2);
    int addressIndex, flagsIndex;

    switch (type) {
      case 1: //check connection
        LOG.info("Check connection message received");
        int headerOffset = 10;  // header length
        // Everything after the header is taken as the address; sendCheckResult validates it and
        // trims it to 17 bytes.
        String address = new String(data, startIndex + headerOffset, dataLength - headerOffset);
        sendCheckResult(session, channel, address);
        break;

      case 2: //connect
        // A connect message is 31 bytes or more: header, 17-byte address and 4-byte flags. A short
        // one gets a 15-byte type-2 reply with state 0xFF.
        int minMessageSize = 10 + 17 + 4;  // header, address, flags
        if (dataLength < minMessageSize) {
          LOG.severe("'Connect' message doesn't have the right size");
          byte[] errorMessage = createMessage(15);
          errorMessage[10] = (byte)-1;
          sendMessage(session, channel, errorMessage, 15, 2);
          return;
        }
        LOG.info("Connect message received");
        addressIndex = startIndex + 10;
        flagsIndex = addressIndex + 17;
        int bluetoothPorts = readInt(data, flagsIndex);
        int pinIndex = flagsIndex + 4;
        messageSent = false;
        // The pin is everything after the flags. For example, dataLength 35 with the flags ending
        // at relative offset 31 gives a 4-byte pin.
        connectDevice(session, channel, new String(data, addressIndex, 17), bluetoothPorts, new String(data, pinIndex, dataLength - (pinIndex - startIndex)));
        break;

      case 3: //disconnect bluetooth
        // A disconnect message must be at least 27 bytes. The error reply is 11 bytes, just the
        // header and a state byte of 0xFF.
        minMessageSize = 11 + 16;
        if (dataLength < minMessageSize) {
          LOG.severe("'Disconnect' message doesn't have the right size");
          byte[] errorMessage = createMessage(minMessageSize - 16);
          errorMessage[10] = (byte)-1;
          sendMessage(session, channel, errorMessage, minMessageSize - 16, 3);
          return;
        }
        LOG.info("Disconnect message received");
        addressIndex = startIndex + 10;
        sendDisconnectResult(session, channel, new String(data, addressIndex, 17));
        break;

      case 4: //version info
        sendVersionInfo(session, channel);
        break;

      default: //unknown message
        LOG.warning("Message recevied with unknown type");
        // An unknown type is echoed as a header-only 10-byte message carrying the same type.
        sendMessage(session, channel, new byte[10], 10, type);
        break;
    }
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] objects) {
    if (method.getName().equals("onServiceConnected")) {
      Integer profile = (Integer)objects[0];
      if (profile.equals(1 /*BluetoothProfile.HEADSET*/)) {
        headsetProxy = objects[1];
      } else if (profile.equals(2) /*BluetoothProfile.A2DP*/) {
        a2dpProxy = objects[1];
      }
    } else if (method.getName().equals("onServiceDisconnected")) {
      Integer profile = (Integer)objects[0];

      if (profile.equals(1 /*BluetoothProfile.HEADSET*/)) {
        headsetProxy = null;
      } else if (profile.equals(2 /*BluetoothProfile.A2DP*/)) {
        a2dpProxy = null;
      }
    }
    return null;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    BluetoothDevice device;

    if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
      boolean pairingSetSuccess;

      int type = BluetoothDevice.ERROR;

      try {
        type = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", BluetoothDevice.ERROR);

          // Only the PIN variant and variant 1 get the stored pin through reflection; every other
          // variant counts as success and nothing is done.
          switch (type) {
            case BluetoothDevice.PAIRING_VARIANT_PIN:
            case 1: // passkey

            if ((address.length() > 0) && (pin.length() > 0)) {
                try {
                  device = adapter.getRemoteDevice(address);
                } catch (IllegalArgumentException e) {
                  // Malformed Address
                  LOG.severe(String.format("Invalid Bluetooth address '%s'", address));
                  sendConnectionState(connection, channel, (byte)6, 0, address);
                  return;
                }
                Method convertPinToBytes = deviceClass.getMethod("convertPinToBytes", new Class[] { String.class } );
                byte[] convertedPin = (byte[])convertPinToBytes.invoke(null, pin);
                Method setPin = deviceClass.getMethod("setPin", new Class[] { byte[].class } );
                pairingSetSuccess = (Boolean)setPin.invoke(device, new Object[] { convertedPin });
            } else {
              pairingSetSuccess = false;
            }
            break;

            default:
              pairingSetSuccess = true;
              break;
          }
        }
      catch (Exception e2) {
        LOG.log(Level.SEVERE, "Unable to set pin", e2);
        pairingSetSuccess = false;
      }


      // A pairing failure reports state 8 but leaves the receiver and pending fields in place, so
      // a later bond-state broadcast still ends the request.
      if (!pairingSetSuccess) {
        sendConnectionState(connection, channel, (byte)8, 0, address);
      }

    }

    else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
      if (address.length() > 0) {
        try {
          device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
          // Malformed Address
          LOG.severe(String.format("Invalid Bluetooth address '%s'", address));
          sendConnectionState(connection, channel, (byte)6, 0, address);
          return;
        }

        int bondState = device.getBondState();
        // While bonding or once bonded, the request is handed back to startPairing. That call
        // either registers again and keeps waiting, or connects the profiles once the bond is
        // complete.
        if (BluetoothDevice.BOND_NONE != bondState) {
          this.context.unregisterReceiver(this);

          // The fields are copied and cleared before the call because startPairing may store the
          // request again.
          String thisAddress = address;
          String thisPin = pin;
          int thisFlags = flags;
          address = "";
          pin = "";
          flags = 0;


          startPairing(connection, channel, thisFlags, thisAddress, thisPin);
        } else {
          int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON", BluetoothDevice.ERROR);

          this.context.unregisterReceiver(this);

          try {
            Method cancelBondProcess = deviceClass.getMethod("cancelBondProcess", (Class[])null);
            cancelBondProcess.invoke(device, (Object[])null);
          } catch (Exception e) {
          }

          // A bond that ends in BOND_NONE reports state 3 for reasons 1 and 9 and state 9 for any
          // other reason, then clears the request.
          if ((reason == 1) || (reason == 9)) {
            sendConnectionState(connection, channel, (byte)3, 0, address);
          } else {
            sendConnectionState(connection, channel, (byte)9, 0, address);
          }

          address = "";
          pin = "";
          flags = 0;
        }
      }
    }

    else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
      if (address.length() == 0) {
        return;
      } else if (adapter.isEnabled()) {
        this.context.unregisterReceiver(this);

        String thisAddress = address;
        String thisPin = pin;
        int thisFlags = flags;
        address = "";
        pin = "";
        flags = 0;

        startPairing(connection, channel, thisFlags, thisAddress, thisPin);
      } else if (BluetoothAdapter.STATE_OFF == adapter.getState()) {
        this.context.unregisterReceiver(this);

        sendConnectionState(connection, channel, (byte)12, 0, address);

        address = "";
        pin = "";
        flags = 0;
      }
    }

    else {
      LOG.severe("Unknown action: " + intent.getAction());
    }
  }

}
