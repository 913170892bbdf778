/*
 * A public connect call checks the address and the profile mask. If the adapter is on, it posts
 * mConnectRunnable, which hands the pending request to establishConnection. If the adapter is off,
 * it turns Bluetooth on and waits for the adapter-state broadcast. For a bonded device,
 * establishConnection connects each missing profile and arms mConnectionChecker for seven seconds.
 * For an unbonded device, it starts bonding and waits for the pairing and bond broadcasts in
 * onReceive, which rerun mConnectRunnable. Proxies arrive asynchronously in onServiceConnected
 * after enable(true), so profile work is a no-op until then.
 */
package com.velnenor.drabefen.service;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.velnenor.drabefen.server11.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import unnamed.CtaInstallChecker;

/**
 * This receiver drives DrabeFen Bluetooth audio. While enabled, it holds the A2DP and headset
 * proxies and connects or pairs a given address on request. It also sets the client device's
 * per-profile priority to match the HFP and A2DP foreground flags. It listens itself for pairing,
 * bond and adapter state broadcasts, while ConnectionReceiver handles profile state changes. A
 * pending request lives in mBtAddr, mBtPin and mRequestedProfiles, and an empty mBtAddr means none
 * is pending. Shared state is guarded by mSync.
 */
public class SomcBluetoothAudioSupportImpl extends BroadcastReceiver implements
        BluetoothProfile.ServiceListener {

    // Member fields

    /**
     * Context.
     */
    final Context mContext;

    /**
     * Bluetooth address.
     */
    String mBtAddr = "";

    /**
     * Pin code.
     */
    String mBtPin = "";

    /**
     * Requested profiles.
     */
    int mRequestedProfiles = 0;

    /**
     * Constant for Debug.
     */
    static final String SUB_TAG = SomcBluetoothAudioSupportImpl.class.getSimpleName() + "#";

    /**
     * Bluetooth adapter.
     */
    private final BluetoothAdapter mBtAdapter;

    /**
     * Bluetooth headset.
     */
    private volatile BluetoothHeadset mBtHeadset = null;

    /**
     * Bluetooth A2DP.
     */
    private volatile BluetoothA2dp mBtA2dp = null;

    /**
     * Whether the extension is enabled.
     */
    boolean mConnected = false;

    /**
     * Handler.
     */
    private final Handler mHandler = new Handler();

    /**
     * Whether the receiver is registered.
     */
    private boolean mRegisteredReceiver = false;

    /**
     * Bluetooth address of client.
     */
    private String mClientBluetoothAddress = null;

    /**
     * Whether HFP profile is forground.
     */
    private boolean mIsHFPForeground = false;

    /**
     * Whether A2DP profile is forground.
     */
    private boolean mIsA2DPForeground = false;

    /**
     * Headset priority before changing to client.
     */
    private int mHeadsetOriginalPriority = -1;

    /**
     * A2DP priority before changing to client.
     */
    private int mA2dpOriginalPriority = -1;

    /**
     * Synchronization object.
     */
    final Object mSync = new Object();

    /**
     * Method for setting device to trusted.
     */
    private Method mMethodBluetoothDeviceSetTrust = null;

    /**
     * Runnable for connection.
     */
    private Runnable mConnectRunnable = new Runnable() {

        // mConnectRunnable runs on mHandler when posted by connect, or directly from onReceive
        // while that thread already holds mSync; Java locks are reentrant, so the nested
        // synchronized block does not block.
        @Override
        public void run() {
            synchronized (mSync) {
                // An empty mBtAddr means no request is pending, for example when a bond failure or
                // an adapter shutdown already cleared it.
                if (0 == mBtAddr.length()) {
                    return;
                }
                String btAddr = mBtAddr;
                String btPin = mBtPin;
                int profile = mRequestedProfiles;
                // The request is copied and cleared before establishConnection because
                // establishConnection may store a fresh request for the bond or checker wait;
                // clearing afterwards would wipe that new request.
                clearRequest();
                establishConnection(profile, btAddr, btPin);
            }
        }
    };

    /**
     * Runnable for checking connection.
     */
    private Runnable mConnectionChecker = new Runnable() {

        @Override
        public void run() {
            synchronized (mSync) {
                if (DrabeFenServerDebug.DBG) {
                    Log.d("DrabeFenServer", SUB_TAG
                            + "mConnectionChecker#run: mBtAddr=" + mBtAddr);
                }
                // The checker fires seven seconds after establishConnection posts it. A request
                // that was since cleared or replaced by connect is judged by whatever mBtAddr
                // holds now.
                if (0 != mBtAddr.length()) {
                    int[] profiles = new int[1];
                    getConnectedProfile(mBtAddr, profiles);
                    // Example: requested 6 (HFP and A2DP) with only HFP connected gives profiles
                    // 2, and 6 & ~2 = 4, which is nonzero, so the request was partial. If nothing
                    // connected at all, profiles is 0 and no warning is logged.
                    if (((mRequestedProfiles & ~profiles[0]) != 0) && profiles[0] != 0) {
                        // Only some of the requested profiles came up: the outcome is logged with the
                        // connection status.
                        if (DrabeFenServerDebug.DBG) {
                            Log.w("DrabeFenServer", SUB_TAG + "mConnectionChecker#run: partially connected, status="
                                    + checkConnection(mBtAddr));
                        }
                    }
                    // The request is dropped whatever the outcome, so the checker never retries a
                    // connection.
                    clearRequest();
                }
            }
        }
    };

    /**
     * Connection receiver.
     */
    private ConnectionReceiver mConnectionReceiver = null;

    /**
     * Runnable showing the toast that Bluetooth has been turned on.
     */
    private final Runnable mToastTurnBluetoothOnShowner = new Runnable() {

        @Override
        public void run() {
            // Both toast runnables are posted by turnBluetoothOn through mHandler, so they run on
            // the looper thread that built this object.
            Toast.makeText(mContext, R.string.mil_strings_toast_bluetooth_on_txt,
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Runnable showing the toast asking to turn Bluetooth on.
     */
    private final Runnable mToastCtaBluetoothShowner = new Runnable() {

        @Override
        public void run() {
            Toast.makeText(mContext, R.string.mil_strings_toast_turn_bluetooth_on_txt,
                    Toast.LENGTH_LONG).show();
        }
    };

    // Constructor

    /**
     * Constructor.
     * 
     * @param context {@link Context}.
     */
    public SomcBluetoothAudioSupportImpl(Context context) {
        // getDefaultAdapter can return null on hardware without Bluetooth. connect, disconnect,
        // checkConnection, connect() and getClientBluetoothDevice test for that.
        this.mContext = context;
        this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Gets whether any non client A2DP device is connecting.
     * 
     * @return {@code true} if any non client A2DP device is connecting.
     */
    final boolean anyNonClientA2DPConnect() {
        // The volatile proxy is read once into a local, so a concurrent close that sets the field
        // to null cannot change the proxy in the middle of the loop.
        BluetoothA2dp btA2dp = mBtA2dp;
        if (null != btA2dp) {
            // Connecting devices count as well as connected ones, so a device still setting up on
            // A2DP also blocks reconnection of the client.
            List<BluetoothDevice> devices = btA2dp.getDevicesMatchingConnectionStates(new int[]
                    {
                            BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING
                    });
            // Returns at the first device that is not the client; an empty list, or a list holding
            // only the client, yields false.
            for (BluetoothDevice device : devices) {
                if (!isClientBluetoothDevice(device)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets whether any non client Headset device is connecting.
     * 
     * @return {@code true} if any non client Headset device is connecting.
     */
    final boolean anyNonClientHeadsetConnect() {
        // Same as the A2DP check, over the headset proxy; ConnectionReceiver calls it after a
        // non-client A2DP device drops.
        BluetoothHeadset btHeadset = mBtHeadset;
        if (null != btHeadset) {
            List<BluetoothDevice> devices = btHeadset.getDevicesMatchingConnectionStates(new int[]
                    {
                            BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING
                    });
            for (BluetoothDevice device : devices) {
                if (!isClientBluetoothDevice(device)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks connection.
     * 
     * @param btAddr Bluetooth address of client.
     * @return result of connection.
     */
    private byte checkConnection(String btAddr) {
        // Checks run in a fixed order and the first failing check picks the code: no adapter, then
        // a malformed address, then the adapter being off, and only then the bond list.
        byte result = 0;
        if (null == mBtAdapter) {
            result = 1;
        } else if (!BluetoothAdapter.checkBluetoothAddress(btAddr)) {
            result = 6;
        } else if (!mBtAdapter.isEnabled()) {
            result = 12;
        } else {
            // A null bond set leaves the result 0, the same code as an address that is not bonded.
            Set<BluetoothDevice> deviceSet = mBtAdapter.getBondedDevices();
            if (null != deviceSet) {
                boolean foundDevice = false;
                for (BluetoothDevice device : deviceSet) {
                    if (btAddr.equals(device.getAddress())) {
                        foundDevice = true;
                        break;
                    }
                }
                if (!foundDevice) {
                    result = 0;
                } else {
                    int[] connectedProfiles = new int[1];
                    byte connectedProfilesResult = getConnectedProfile(btAddr, connectedProfiles);
                    // getConnectedProfile always returns 0, so the bonded path sets 14 or 15 from
                    // the profile bits.
                    if (0 == connectedProfilesResult) {
                        // Only the HFP bit (2) is set
                        if (connectedProfiles[0] == 2) {
                            // Example: a bonded device connected on headset only gives bits 2 and
                            // result 14. Both profiles (6), A2DP only (4) or none (0) give 15.
                            result = 14;
                        } else {
                            result = 15;
                        }
                    } else {
                        result = 16;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clears request and sets empty value.
     */
    final void clearRequest() {
        // An empty mBtAddr is the no-pending-request marker tested by mConnectRunnable, the
        // checker and onReceive; the callers shown hold mSync when they call this.
        mBtAddr = "";
        mBtPin = "";
        mRequestedProfiles = 0;
    }

    /**
     * Closes A2DP profile.
     */
    private void closeA2dp() {
        // Callers test the proxy for null first. Setting the field to null afterwards makes every
        // other method treat A2DP as unavailable.
        mBtAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBtA2dp);
        mBtA2dp = null;
    }

    /**
     * Closes Headset profile.
     */
    private void closeHeadset() {
        mBtAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBtHeadset);
        mBtHeadset = null;
    }

    /**
     * Connects to A2DP and HFP profile.
     */
    private void connect() {
        // Both proxy requests are asynchronous, with this object as listener. A true return only
        // means the request was accepted, and the proxy itself arrives later in
        // onServiceConnected.
        if (null == mBtAdapter)
            return;

        if (mBtAdapter.getProfileProxy(mContext, this, BluetoothProfile.A2DP)) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "connect A2DP success");
            }
        } else {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "connect A2DP fail");
            }
        }

        if (mBtAdapter.getProfileProxy(mContext, this, BluetoothProfile.HEADSET)) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "connect HEADSET success");
            }
        } else {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "connect HEADSET fail");
            }
        }
    }

    /**
     * Connects Bluetooth to client.
     */
    final void connectBluetoothAsDrabeFen() {
        // The mask is built from the foreground flags: HFP alone gives 2, A2DP alone gives 4, both
        // give 2 | 4 = 6. With neither flag set, or with no client address, nothing is requested.
        if (null != mClientBluetoothAddress) {
            // Profile mask: 2 = HFP, 4 = A2DP
            int profile = 0;
            if (mIsHFPForeground) {
                profile = 2;
            }
            if (mIsA2DPForeground) {
                profile |= 4;
            }
            if (profile != 0) {
                // Going through the public connect reuses its checks, the already-connected
                // shortcut and the handler posting. The empty PIN means an unbonded client never
                // has the pairing receiver registered.
                connect(mClientBluetoothAddress, profile, "");
            }
        }
    }

    /**
     * Disconnects profile.
     */
    private void disconnect() {
        // Each proxy field stays null after this until a later enable(true) requests proxies again
        // through connect().
        if (null != mBtHeadset) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "disconnect HEADSET");
            }
            closeHeadset();
        }
        if (null != mBtA2dp) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "disconnect A2DP");
            }
            closeA2dp();
        }
    }

    /**
     * Disconnects from client.
     */
    private void disconnected() {
        // The order is: stop listening for pairing, bond and adapter broadcasts, cancel a pending
        // checker, then close the proxies. Any pending request fields are left as they are.
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "disconnected");
        }
        unregisterReceiver();
        mHandler.removeCallbacks(mConnectionChecker);
        disconnect();
    }

    /**
     * Establishes connection with A2DP profile.
     * 
     * @param device {@link BluetoothDevice}.
     */
    private void establishA2DPConnection(BluetoothDevice device) {
        // Without a proxy yet, the A2DP connect is silently skipped, and the checker later reports
        // it as missing.
        BluetoothA2dp btA2dp = mBtA2dp;
        if (null != btA2dp) {
            btA2dp.connect(device);
        }
    }

    /**
     * Establish Bluetooth connection to client.
     * 
     * @param btAddr Bluetooth address of client.
     * @param btPin Bluetooth Pin code.
     * @param profileMask Profile.
     * @return result of connection.
     */
    final byte establishConnection(int profileMask, String btAddr, String btPin) {
        // Outcomes: 17 while a connect or bond is pending, 9 when bonding could not start, 11 when
        // some profile is already connected, and otherwise the initial 2.
        byte result = 2;
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG
                    + "establishConnection: requestedProfiles=" + profileMask + ", btAddr=" + btAddr
                    + ", btPin=" + (btPin == null || btPin.isEmpty() ? btPin : "****"));
        }
        // The address reached here from connect, which validated it, so getRemoteDevice, which
        // rejects malformed addresses, gets a well-formed one.
        BluetoothDevice device = mBtAdapter.getRemoteDevice(btAddr);
        if (DrabeFenServerDebug.DBG) {
            logProfilePriority(device);
        }
        int bondState = device.getBondState();
        if (BluetoothDevice.BOND_BONDED == bondState) {
            int[] profiles = new int[1];
            getConnectedProfile(btAddr, profiles);
            // Only profiles not yet connected are requested. Example: mask 6 with HFP already up
            // (2) gives 6 & ~2 = 4, so only A2DP connects.
            int requiredConnections = (profileMask & ~profiles[0]);
            try {
                // The reflective lookup is cached after its first success. When it fails, the
                // failure is only logged and the connection attempt continues untrusted.
                if (null == mMethodBluetoothDeviceSetTrust) {
                    mMethodBluetoothDeviceSetTrust = BluetoothDevice.class.getMethod("setTrust",
                            new Class[] {
                                boolean.class
                            });
                }
                mMethodBluetoothDeviceSetTrust.invoke(device, Boolean.TRUE);
            } catch (InvocationTargetException e) {
                Log.w("DrabeFenServer", SUB_TAG
                        + "Unable to set device to trusted");
            } catch (NoSuchMethodException e) {
                Log.w("DrabeFenServer", SUB_TAG
                        + "Unable to set device to trusted");
            } catch (IllegalAccessException e) {
                Log.w("DrabeFenServer", SUB_TAG
                        + "Unable to set device to trusted");
            }
            if ((requiredConnections & 2) == 2) {
                establishHeadsetConnection(device);
            }
            if ((requiredConnections & 4) == 4) {
                establishA2DPConnection(device);
            }
            if (0 != requiredConnections) {
                // Removing before posting keeps at most one checker pending, so each new attempt
                // restarts the seven-second window.
                mHandler.removeCallbacks(mConnectionChecker);
                if (mHandler.postDelayed(mConnectionChecker, 7000)) {
                    // The request is stored only once the checker is posted, so the checker finds
                    // it. If posting fails, no request stays pending and the code falls through to
                    // the status check.
                    setRequest(btAddr, btPin, profileMask);
                    return 17;
                } else {
                    if (DrabeFenServerDebug.DBG) {
                        Log.w("DrabeFenServer", SUB_TAG
                                + "Unable to wait to check outcome of connections");
                    }
                }
            }
            // This is reached when nothing needed connecting or the checker could not be posted.
            // It yields 11 if any profile is up, otherwise the initial 2.
            getConnectedProfile(btAddr, profiles);
            if (profiles[0] != 0) {
                // Some profile is already connected.
                result = 11;
            }
        } else {
            // A device already in BOND_BONDING skips createBond and just waits. BOND_NONE with a
            // createBond that fails gives 9.
            if ((BluetoothDevice.BOND_NONE == bondState) && (!device.createBond())) {
                result = 9;
            } else {
                result = 17;
                setRequest(btAddr, btPin, profileMask);
                // The pairing-request filter is added only when a PIN was supplied, because
                // onReceive can only answer PIN or passkey requests with a stored PIN.
                if (btPin.length() > 0) {
                    mContext.registerReceiver(this, new IntentFilter(
                            BluetoothDevice.ACTION_PAIRING_REQUEST));
                    setReceiverRegistered();
                }
                // Both registrations share this receiver and a single flag. One unregisterReceiver
                // call removes every filter registered for it.
                mContext.registerReceiver(this, new IntentFilter(
                        BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                setReceiverRegistered();
            }
        }
        return result;
    }

    /**
     * Establishes connection with HEADSET profile.
     * 
     * @param device {@link BluetoothDevice}.
     */
    private void establishHeadsetConnection(BluetoothDevice device) {
        BluetoothHeadset btHeadset = mBtHeadset;
        if (null != btHeadset) {
            btHeadset.connect(device);
        }
    }

    /**
     * Gets {@link BluetoothDevice} of client.
     * 
     * @return {@link BluetoothDevice} of client, otherwise {@code null}.
     */
    private BluetoothDevice getClientBluetoothDevice() {
        // Returns null when there is no adapter or no client address. setClientBluetoothAddress
        // stores only addresses that passed checkBluetoothAddress.
        BluetoothDevice device = null;
        if (null != mBtAdapter && null != mClientBluetoothAddress) {
            device = mBtAdapter.getRemoteDevice(mClientBluetoothAddress);
        }
        return device;
    }

    /**
     * Gets the profile of Bluetooth connection.
     * 
     * @param btAddr Bluetooth address of client.
     * @param profiles refer to connected profile (2 = HFP, 4 = A2DP).
     * @return result of geting the profile.
     */
    final byte getConnectedProfile(String btAddr, int[] profiles) {
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "getConnectedProfile: " + btAddr);
        }
        // The output bits are reset and then ORed in: A2DP sets 4 and headset sets 2, so a device
        // up on both gives 6, and missing proxies give 0. The return value is always 0.
        profiles[0] = 0;
        BluetoothA2dp btA2dp = mBtA2dp;
        if (null != btA2dp) {
            List<BluetoothDevice> devices = btA2dp.getConnectedDevices();
            for (BluetoothDevice device : devices) {
                // Addresses are compared as exact strings, so btAddr must use the same case and
                // colon format that getAddress reports.
                if (device.getAddress().equals(btAddr)) {
                    profiles[0] |= 4;
                    break;
                }
            }
        }
        BluetoothHeadset btHeadset = mBtHeadset;
        if (null != btHeadset) {
            List<BluetoothDevice> devices = btHeadset.getConnectedDevices();
            for (BluetoothDevice device : devices) {
                if (device.getAddress().equals(btAddr)) {
                    profiles[0] |= 2;
                    break;
                }
            }
        }
        return 0;
    }

    /**
     * Gets whether the device is client.
     * 
     * @param device {@link BluetoothDevice}.
     * @return {@code true} if the device is client, otherwise {@code false}.
     */
    final boolean isClientBluetoothDevice(BluetoothDevice device) {
        // Both a missing client address and a null device give false, and matching is exact string
        // equality on the address.
        return (null != mClientBluetoothAddress && null != device && mClientBluetoothAddress
                .equals(device.getAddress()));
    }

    /**
     * Gets whether the transition is disconnect.
     * 
     * @param previousState Previous state.
     * @param state Current state.
     * @return {@code true} if the transition is disconnect, otherwise {@code false}.
     */
    static boolean isTransitionToDisconnect(int previousState, int state) {
        // Examples: connecting to disconnected (a failed attempt) and connected to disconnecting
        // both count. Disconnecting to disconnected does not, and a -1 state never counts.
        return (previousState == BluetoothProfile.STATE_CONNECTING || previousState == BluetoothProfile.STATE_CONNECTED)
                && (state == BluetoothProfile.STATE_DISCONNECTING || state == BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Logs the profile priority.
     * 
     * @param device {@link BluetoothDevice}.
     */
    private void logProfilePriority(BluetoothDevice device) {
        BluetoothA2dp btA2dp = mBtA2dp;
        if (null != btA2dp) {
            Log.d("DrabeFenServer", SUB_TAG + "A2DP priority: "
                    + profilePriorityToString(btA2dp.getPriority(device)));
        }
        BluetoothHeadset btHeadset = mBtHeadset;
        if (null != btHeadset) {
            Log.d("DrabeFenServer", SUB_TAG + "Headset priority: "
                    + profilePriorityToString(btHeadset.getPriority(device)));
        }
    }

    /**
     * Executes action on disconnect A2DP profile of client.
     * 
     * @param device {@link BluetoothDevice}.
     */
    final void onClientA2dpDisconnected(BluetoothDevice device) {
        // The client's A2DP priority is turned off only while HFP is in foreground and A2DP is
        // not, the same state in which updateA2dpPriority turns it off.
        BluetoothA2dp btA2dp = mBtA2dp;
        if (null != btA2dp && !mIsA2DPForeground && mIsHFPForeground) {
            setA2dpPriority(btA2dp, device, BluetoothProfile.PRIORITY_OFF);
        }
    }

    /**
     * Executes action on disconnect HEADSET profile of client.
     * 
     * @param device {@link BluetoothDevice}.
     */
    final void onClientHeadsetDisconnected(BluetoothDevice device) {
        // This mirrors the A2DP handler: the headset priority goes off only while A2DP is in
        // foreground and HFP is not.
        BluetoothHeadset btHeadset = mBtHeadset;
        if (null != btHeadset && !mIsHFPForeground && mIsA2DPForeground) {
            setHeadsetPriority(btHeadset, device, BluetoothProfile.PRIORITY_OFF);
        }
    }

    /**
     * Converts profile priority to string.
     * 
     * @param priority priority value.
     * @return the string of profile priority.
     */
    private static String profilePriorityToString(int priority) {
        // Any value outside the four constants prints with its number, for example "<unknown
        // priority 5>".
        switch (priority) {
            case BluetoothProfile.PRIORITY_AUTO_CONNECT:
                return "auto connect";
            case BluetoothProfile.PRIORITY_OFF:
                return "off";
            case BluetoothProfile.PRIORITY_ON:
                return "on";
            case BluetoothProfile.PRIORITY_UNDEFINED:
                return "undefined";
            default:
                return "<unknown priority " + priority + ">";
        }
    }

    /**
     * Converts protite state to string.
     * 
     * @param state State value.
     * @return the string of profile state.
     */
    static String profileStateToString(int state) {
        // Any value outside the four states prints with its number; the -1 default from missing
        // broadcast extras prints as "<unknown state -1>".
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "connected";
            case BluetoothProfile.STATE_CONNECTING:
                return "connecting";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "disconnected";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "disconnecting";
            default:
                return "<unknown state " + state + ">";
        }
    }

    /**
     * Restores priority of client.
     */
    private void restoreClientDevicePriority() {
        // Only a raise back to PRIORITY_ON is done, not an exact restore. An original of auto
        // connect (1000) now below ON returns as ON (100). An original still -1, or one below ON,
        // leaves the priority untouched.
        BluetoothDevice device = getClientBluetoothDevice();
        if (null != device) {
            BluetoothHeadset btHeadset = mBtHeadset;
            if (null != btHeadset) {
                if (mHeadsetOriginalPriority >= BluetoothProfile.PRIORITY_ON
                        && btHeadset.getPriority(device) < BluetoothProfile.PRIORITY_ON) {
                    setHeadsetPriority(btHeadset, device, BluetoothProfile.PRIORITY_ON);
                }
            }
            BluetoothA2dp btA2dp = mBtA2dp;
            if (null != btA2dp) {
                if (mA2dpOriginalPriority >= BluetoothProfile.PRIORITY_ON
                        && btA2dp.getPriority(device) < BluetoothProfile.PRIORITY_ON) {
                    setA2dpPriority(btA2dp, device, BluetoothProfile.PRIORITY_ON);
                }
            }
        }
    }

    /**
     * Runs disconnect profile.
     * 
     * @param btAddr Bluetooth address of client.
     * @return result of command.
     */
    private byte runDisconnect(String btAddr) {
        // Each connected profile is disconnected separately, and the overall result is 0 only if
        // every disconnect call returned true.
        byte result = 2;
        int[] connectedProfiles = new int[1];
        int ret = getConnectedProfile(btAddr, connectedProfiles);
        if (0 != connectedProfiles[0] || 0 != ret) {
            BluetoothDevice device = mBtAdapter.getRemoteDevice(btAddr);
            if (DrabeFenServerDebug.DBG) {
                logProfilePriority(device);
            }
            int reportedProfiles = 0;
            if (((connectedProfiles[0] & 2) == 2)
                    && terminateHeadsetConnection(device)) {
                reportedProfiles |= 2;
            }
            if (((connectedProfiles[0] & 4) == 4)
                    && terminateA2DPConnection(device)) {
                reportedProfiles |= 4;
            }
            // Example: connected 6, headset disconnect true, A2DP disconnect false gives reported
            // 2, which differs from 6, so the result is 2. Nothing connected takes the else branch
            // and gives 0.
            if (reportedProfiles == connectedProfiles[0]) {
                result = 0;
            } else {
                result = 2;
            }
        } else {
            // Nothing to disconnect.
            result = 0;
        }
        return result;
    }

    /**
     * Sets A2DP priority.
     * 
     * @param btA2dp {@link BluetoothA2dp}.
     * @param device {@link BluetoothDevice}.
     * @param priority Priority value.
     */
    private void setA2dpPriority(BluetoothA2dp btA2dp, BluetoothDevice device, int priority) {
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "setPriority A2DP: "
                    + profilePriorityToString(priority));
        }
        btA2dp.setPriority(device, priority);
    }

    /**
     * Sets HEADSET priority.
     * 
     * @param btHeadset {@link BluetoothHeadset}.
     * @param device {@link BluetoothDevice}.
     * @param priority Priority value.
     */
    private void setHeadsetPriority(BluetoothHeadset btHeadset, BluetoothDevice device, int priority) {
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "setPriority Headset: "
                    + profilePriorityToString(priority));
        }
        btHeadset.setConnectionPolicy(device, priority);
    }

    /**
     * Sets the flag while register receiver {@link #mRegisteredReceiver}.
     */
    private void setReceiverRegistered() {
        // The flag is guarded by mSync. Callers that already hold the lock re-enter it without
        // blocking.
        synchronized (mSync) {
            mRegisteredReceiver = true;
        }
    }

    /**
     * Sets request of connection to client.
     * 
     * @param btAddr Bluetooth address of client.
     * @param btPin Bluetooth Pin code.
     * @param profileMask Profile.
     */
    private void setRequest(String btAddr, String btPin, int profileMask) {
        // A non-empty btAddr marks the request pending and overwrites any earlier one; the callers
        // shown hold mSync.
        mBtAddr = btAddr;
        mBtPin = btPin;
        mRequestedProfiles = profileMask;
    }

    /**
     * Disconnects A2DP profile of client.
     * 
     * @param device {@link BluetoothDevice}.
     * @return {@code true} if disconnecting A2DP succed, otherwise {@code false}.
     */
    private boolean terminateA2DPConnection(BluetoothDevice device) {
        // Returns false when no proxy is held; otherwise it returns the proxy's own result for the
        // disconnect call.
        boolean result = false;
        BluetoothA2dp btA2dp = mBtA2dp;
        if (null != btA2dp) {
            result = btA2dp.disconnect(device);
        }
        return result;
    }

    /**
     * Disconnects HEADSET profile of client.
     * 
     * @param device {@link BluetoothDevice}.
     * @return {@code true} if disconnecting HEADSET succed, otherwise {@code false}.
     */
    private boolean terminateHeadsetConnection(BluetoothDevice device) {
        boolean result = false;
        BluetoothHeadset btHeadset = mBtHeadset;
        if (null != btHeadset) {
            result = btHeadset.disconnect(device);
        }
        return result;
    }

    /**
     * Unregisters this receiver if it is registered.
     */
    private void unregisterReceiver() {
        // The flag guards the call because Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        synchronized (mSync) {
            if (mRegisteredReceiver) {
                mContext.unregisterReceiver(this);
                mRegisteredReceiver = false;
            }
        }
    }

    /**
     * Updates A2DP profile priority.
     * 
     * @param device {@link BluetoothDevice}.
     */
    private void updateA2dpPriority(BluetoothDevice device) {
        BluetoothA2dp btA2dp = mBtA2dp;
        if (null != btA2dp) {
            // The priority read here is only logged in the headset-foreground branch; it decides
            // whether A2DP is raised in the A2DP-foreground branch.
            int priority = btA2dp.getPriority(device);
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "last A2DP priority: "
                        + profilePriorityToString(priority));
            }
            // With A2DP in foreground, priority is raised to ON if below it. With only HFP in
            // foreground, it goes off only when A2DP is not currently connected, so a live link
            // keeps its priority. With neither flag set, nothing changes.
            if (mIsA2DPForeground) {
                if (priority < BluetoothProfile.PRIORITY_ON) {
                    setA2dpPriority(btA2dp, device, BluetoothProfile.PRIORITY_ON);
                }
            } else if (mIsHFPForeground) {
                int[] profiles = new int[1];
                int ret = getConnectedProfile(device.getAddress(), profiles);
                // Example: HFP in foreground only and A2DP connected (profiles 4) gives 4 & 4 = 4,
                // so the priority is left alone.
                if (0 == ret && (profiles[0] & 4) == 0) {
                    setA2dpPriority(btA2dp, device, BluetoothProfile.PRIORITY_OFF);
                }
            }
        }
    }

    /**
     * Updates Headset prolife priority.
     * 
     * @param device {@link BluetoothDevice}.
     */
    private void updateHeadsetPriority(BluetoothDevice device) {
        BluetoothHeadset btHeadset = mBtHeadset;
        if (null != btHeadset) {
            int priority = btHeadset.getPriority(device);
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "last Headset priority: "
                        + profilePriorityToString(priority));
            }
            // The same rule as for A2DP with the roles swapped: HFP in foreground raises the
            // headset to ON, and A2DP-only foreground turns the headset off unless headset is
            // connected.
            if (mIsHFPForeground) {
                if (priority < BluetoothProfile.PRIORITY_ON) {
                    setHeadsetPriority(btHeadset, device, BluetoothProfile.PRIORITY_ON);
                }
            } else if (mIsA2DPForeground) {
                int[] profiles = new int[1];
                int ret = getConnectedProfile(device.getAddress(), profiles);
                if (0 == ret
                        && (profiles[0] & 2) == 0) {
                    setHeadsetPriority(btHeadset, device, BluetoothProfile.PRIORITY_OFF);
                }
            }
        }
    }

    /**
     * Gets whether there is any connected A2DP profile.
     * 
     * @return {@code true} if there is connected A2DP profile.
     */
    public boolean anyA2DPConnected() {
        // Any connected device counts here, client or not, and a missing proxy gives false.
        boolean result = false;
        BluetoothA2dp btA2dp = mBtA2dp;
        if (null != btA2dp && !btA2dp.getConnectedDevices().isEmpty()) {
            result = true;
        }
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "anyA2DPConnected: return " + result);
        }
        return result;
    }

    /**
     * Gets whether there is any connected HEADSET profile.
     * 
     * @return {@code true} if there is connected HEADSET profile.
     */
    public boolean anyHeadsetConnected() {
        boolean result = false;
        BluetoothHeadset btHeadset = mBtHeadset;
        if (null != btHeadset && !btHeadset.getConnectedDevices().isEmpty()) {
            result = true;
        }
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "anyHeadsetConnected: return "
                    + result);
        }
        return result;
    }

    /**
     * Starts connect.
     * 
     * @param btAddr Bluetooth address of client.
     * @param profile Profile.
     * @param btPin Bluetooth Pin code.
     * @return result of connection.
     */
    public byte connect(String btAddr, int profile, String btPin) {
        // Starting at 1 covers the missing-adapter case. Example: profile 1 has neither bit 2 nor
        // bit 4 and gives 5, while profile 6 passes.
        byte result = 1;
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "connect: btAddr=" + btAddr
                    + ", profile=" + profile + ", btPin="
                    + (btPin == null || btPin.isEmpty() ? btPin : "****"));
        }
        if (null != mBtAdapter) {
            if (!BluetoothAdapter.checkBluetoothAddress(btAddr)) {
                result = 6;
            } else if ((profile & (2 | 4)) == 0) {
                result = 5;
            } else {
                result = 0;
            }
        }
        if (0 == result) {
            synchronized (mSync) {
                if (mBtAdapter.isEnabled()) {
                    int[] profiles = new int[1];
                    getConnectedProfile(btAddr, profiles);
                    // Example: requested 2 with 6 connected gives 6 & 2 = 2, which equals the
                    // request, so 0 is returned at once and no request is stored.
                    if ((profiles[0] & profile) == profile) {
                        result = 0;
                    } else {
                        // A new request overwrites any pending one, and the posted runnable reads
                        // the fields when it runs, so only the latest request is carried out.
                        setRequest(btAddr, btPin, profile);
                        mHandler.post(mConnectRunnable);
                        result = 17;
                    }
                } else {
                    // With the adapter off, the request waits in the fields until
                    // ACTION_STATE_CHANGED reports the adapter on. A failed turn-on, including the
                    // CTA case, gives 12.
                    if (turnBluetoothOn()) {
                        result = 17;
                        setRequest(btAddr, btPin, profile);
                        mContext.registerReceiver(this, new IntentFilter(
                                BluetoothAdapter.ACTION_STATE_CHANGED));
                        setReceiverRegistered();
                    } else {
                        result = 12;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts disconnect.
     * 
     * @param btAddr Bluetooth address of client.
     * @return result of command.
     */
    public byte disconnect(String btAddr) {
        byte result = 0;
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "disconnect: " + btAddr);
        }
        if (null == mBtAdapter) {
            result = 1;
        } else if (!BluetoothAdapter.checkBluetoothAddress(btAddr)) {
            result = 6;
        } else if (!mBtAdapter.isEnabled()) {
            // With the adapter off, nothing can be connected, so the disconnect reports success
            // without touching any profile.
            result = 0;
        } else {
            synchronized (mSync) {
                result = runDisconnect(btAddr);
            }
        }
        return result;
    }

    /**
     * Order matters. When disabling, priorities are restored while the proxies are still open,
     * before disconnected() closes them. When enabling, mConnected is set first because
     * onServiceConnected closes any proxy that arrives while it is false.
     */
    public void enable(boolean enable) {
        synchronized (mSync) {
            if (enable) {
                mConnected = true;
            } else {
                mConnected = false;
                restoreClientDevicePriority();
                mClientBluetoothAddress = null;
                // Trigger getting the original priority again
                mHeadsetOriginalPriority = -1;
                mA2dpOriginalPriority = -1;
            }
            // This runs on both paths, so enable(true) also drops and then requests the proxies
            // again, discarding any pending checker and broadcast registrations.
            disconnected();
            if (enable) {
                if (DrabeFenServerDebug.DBG) {
                    Log.d("DrabeFenServer", SUB_TAG
                            + "BT Audio extension has been enabled");
                }
                // The null check keeps the connection receiver registered only once when
                // enable(true) is called repeatedly.
                if (null == mConnectionReceiver) {
                    mConnectionReceiver = new ConnectionReceiver(this);
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
                    intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                    mContext.registerReceiver(mConnectionReceiver, intentFilter);
                }
                connect();
            } else {
                if (DrabeFenServerDebug.DBG) {
                    Log.d("DrabeFenServer", SUB_TAG
                            + "BT Audio extension has been disabled");
                }
                if (null != mConnectionReceiver) {
                    mContext.unregisterReceiver(mConnectionReceiver);
                    mConnectionReceiver = null;
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            synchronized (mSync) {
                BluetoothDevice device = (BluetoothDevice)intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (null != device) {
                    String btAddr = device.getAddress();
                    // Pairing requests for any device other than the pending one are ignored.
                    if (btAddr.equals(mBtAddr)) {
                        int pairingVariant = intent.getIntExtra(
                                BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                        if (DrabeFenServerDebug.DBG) {
                            Log.d("DrabeFenServer", SUB_TAG
                                    + "ACTION_PAIRING_REQUEST: PAIRING_VARIANT=" + pairingVariant);
                        }
                        // A stored PIN answers only the PIN and passkey variants; other variants
                        // are not handled here. If setPin fails, the request is abandoned and all
                        // broadcast filters are dropped.
                        if ((pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN || pairingVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY)
                                && mBtPin.length() > 0) {
                            if (DrabeFenServerDebug.DBG) {
                                logProfilePriority(device);
                            }
                            if (!device.setPin(BluetoothDevice.convertPinToBytes(mBtPin))) {
                                unregisterReceiver();
                                clearRequest();
                            }
                        }
                    }
                }
            }
        } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "ACTION_BOND_STATE_CHANGED");
            }
            synchronized (mSync) {
                BluetoothDevice device = (BluetoothDevice)intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (null != device) {
                    String btAddr = device.getAddress();
                    if (btAddr.equals(mBtAddr)) {
                        if (DrabeFenServerDebug.DBG) {
                            logProfilePriority(device);
                        }
                        // Any state other than BOND_NONE reruns the request. If the device is
                        // still bonding, establishConnection stores the request again and
                        // re-registers for bond changes, repeating until the device is bonded or
                        // the bond fails.
                        if (BluetoothDevice.BOND_NONE != device.getBondState()) {
                            unregisterReceiver();
                            mConnectRunnable.run();
                        } else {
                            intent.getIntExtra(BluetoothDevice.EXTRA_REASON,
                                    BluetoothDevice.ERROR);
                            // BOND_NONE for the pending device means bonding ended without a bond,
                            // so the bond process is cancelled and the request dropped.
                            unregisterReceiver();
                            device.cancelBondProcess();
                            clearRequest();
                        }
                    }
                }
            }
        } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            if (DrabeFenServerDebug.DBG) {
                Log.d("DrabeFenServer", SUB_TAG + "ACTION_STATE_CHANGED");
            }
            synchronized (mSync) {
                // Only a pending request reacts. Adapter on resumes it, STATE_OFF drops it, and
                // intermediate states keep waiting with the receiver still registered.
                if (0 != mBtAddr.length()) {
                    if (mBtAdapter.isEnabled()) {
                        unregisterReceiver();
                        mConnectRunnable.run();
                    } else {
                        if (BluetoothAdapter.STATE_OFF == mBtAdapter.getState()) {
                            unregisterReceiver();
                            clearRequest();
                        }
                    }
                }
            }
        } else {
            if (DrabeFenServerDebug.DBG) {
                Log.e("DrabeFenServer", SUB_TAG + "Unknown action: "
                        + intent.getAction());
            }
        }
    }

    /**
     * Callback when connect.
     * 
     * @param profile Profile.
     * @param proxy {@link BluetoothProfile}.
     */
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "onServiceConnected: " + profile
                    + " " + proxy);
        }
        synchronized (mSync) {
            // While disabled, a late proxy is closed at once, so no proxy outlives enable(false).
            if (mConnected) {
                if (profile == BluetoothProfile.HEADSET) {
                    // If a different proxy for the same profile is already held, it is closed
                    // before the new one replaces it, so only one proxy per profile stays open.
                    if (null != mBtHeadset && mBtHeadset != proxy) {
                        if (DrabeFenServerDebug.DBG) {
                            Log.i("DrabeFenServer", SUB_TAG
                                    + "Duplicate Headset proxy");
                        }
                        closeHeadset();
                    }
                    mBtHeadset = (BluetoothHeadset)proxy;
                } else if (profile == BluetoothProfile.A2DP) {
                    if (null != mBtA2dp && mBtA2dp != proxy) {
                        if (DrabeFenServerDebug.DBG) {
                            Log.i("DrabeFenServer", SUB_TAG + "Duplicate A2DP proxy");
                        }
                        closeA2dp();
                    }
                    mBtA2dp = (BluetoothA2dp)proxy;
                }
                // With a client address set, the original priority is read from a newly arrived
                // proxy only while it is still -1, and the priority is then adjusted to the
                // foreground flags.
                BluetoothDevice device = getClientBluetoothDevice();
                if (null != device) {
                    if (profile == BluetoothProfile.HEADSET) {
                        if (-1 == mHeadsetOriginalPriority) {
                            // The field is read here because it was just set from this proxy. A
                            // non-null client device implies a client address was set.
                            mHeadsetOriginalPriority = mBtHeadset.getPriority(device);
                        }
                        if (DrabeFenServerDebug.DBG) {
                            Log.d("DrabeFenServer", SUB_TAG
                                    + "Headset original priority: "
                                    + profilePriorityToString(mHeadsetOriginalPriority));
                        }
                        updateHeadsetPriority(device);
                    } else if (profile == BluetoothProfile.A2DP) {
                        if (-1 == mA2dpOriginalPriority) {
                            mA2dpOriginalPriority = mBtA2dp.getPriority(device);
                        }
                        if (DrabeFenServerDebug.DBG) {
                            Log.d("DrabeFenServer", SUB_TAG
                                    + "A2DP original priority: "
                                    + profilePriorityToString(mA2dpOriginalPriority));
                        }
                        updateA2dpPriority(device);
                    }
                }
            } else {
                if (DrabeFenServerDebug.DBG) {
                    Log.d("DrabeFenServer", SUB_TAG
                            + "ML BT has been disabled already");
                }
                // Disconnect immediately as ML has already been disabled
                mBtAdapter.closeProfileProxy(profile, proxy);
                // The fields are cleared only if they refer to this very proxy; a proxy that was
                // never stored leaves them unchanged.
                if (proxy == mBtHeadset) {
                    mBtHeadset = null;
                } else if (proxy == mBtA2dp) {
                    mBtA2dp = null;
                }
            }
        }
    }

    /**
     * Callback when disconnect.
     * 
     * @param profile Profile.
     */
    @Override
    public void onServiceDisconnected(int profile) {
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "onServiceDisconnected: " + profile);
        }
        synchronized (mSync) {
            // The proxy is closed and the field set to null, so profile operations become no-ops
            // until onServiceConnected stores a proxy again.
            if (profile == BluetoothProfile.HEADSET) {
                if (null != mBtHeadset) {
                    closeHeadset();
                }
            } else if (profile == BluetoothProfile.A2DP) {
                if (null != mBtA2dp) {
                    closeA2dp();
                }
            }
        }
    }

    /**
     * Sets whether A2DP profile is forground.
     * 
     * @param bool If forgound, {@code true}.
     */
    public void setA2DPForeground(boolean bool) {
        // Setting the flag to false does not change any priority now; only setting it to true
        // updates both profiles, because each update depends on both flags.
        synchronized (mSync) {
            mIsA2DPForeground = bool;
            if (bool) {
                BluetoothDevice device = getClientBluetoothDevice();
                if (null != device) {
                    updateA2dpPriority(device);
                    updateHeadsetPriority(device);
                }
            }
        }
    }

    /**
     * Sets Bluetooth address for client connected.
     * 
     * @param btAddr Bluetooth address of client.
     */
    public void setClientBluetoothAddress(String btAddr) {
        if (DrabeFenServerDebug.DBG) {
            Log.d("DrabeFenServer", SUB_TAG + "setClientBluetoothAddress: "
                    + btAddr);
        }
        synchronized (mSync) {
            if (btAddr != null) {
                // A colon is inserted after each pair of uppercase hex digits except the last. For
                // example, 0011AABBCCDD becomes 00:11:AA:BB:CC:DD. Lowercase digits or input that
                // already has colons fail the check below, and the address becomes null.
                mClientBluetoothAddress = btAddr.replaceAll("([0-9A-F]{2}(?!\\Z))", "$1:");
                if (!BluetoothAdapter.checkBluetoothAddress(mClientBluetoothAddress)) {
                    mClientBluetoothAddress = null;
                }
            } else {
                mClientBluetoothAddress = null;
            }
            BluetoothDevice device = getClientBluetoothDevice();
            if (null != device) {
                BluetoothHeadset btHeadset = mBtHeadset;
                // Originals are read only while still -1, so repeated calls keep the first reading
                // until enable(false) resets them.
                if (null != btHeadset && mHeadsetOriginalPriority == -1) {
                    mHeadsetOriginalPriority = btHeadset.getPriority(device);
                    if (DrabeFenServerDebug.DBG) {
                        Log.d("DrabeFenServer", SUB_TAG
                                + "Headset original priority: "
                                + profilePriorityToString(mHeadsetOriginalPriority));
                    }
                }
                BluetoothA2dp btA2dp = mBtA2dp;
                if (null != btA2dp && mA2dpOriginalPriority == -1) {
                    mA2dpOriginalPriority = btA2dp.getPriority(device);
                    if (DrabeFenServerDebug.DBG) {
                        Log.d("DrabeFenServer", SUB_TAG
                                + "A2DP original priority: "
                                + profilePriorityToString(mA2dpOriginalPriority));
                    }
                }
                // Both updates run on every valid address, applying the current foreground flags
                // to the new client straight away.
                updateA2dpPriority(device);
                updateHeadsetPriority(device);
            }
        }
    }

    /**
     * Sets whether HFP is forground.
     * 
     * @param bool If forgound, {@code true}.
     */
    public void setHFPForeground(boolean bool) {
        synchronized (mSync) {
            mIsHFPForeground = bool;
            // As with A2DP, only a true value triggers updates, and both profiles are updated
            // because each rule reads both flags.
            if (bool) {
                BluetoothDevice device = getClientBluetoothDevice();
                if (null != device) {
                    updateA2dpPriority(device);
                    updateHeadsetPriority(device);
                }
            }
        }
    }

    /**
     * Turned on Bluetooth.
     * 
     * @return {@code true} if turning on Bluetooth succeed, otherwise {@code false}.
     */
    public boolean turnBluetoothOn() {
        boolean result = false;
        // With CTA installed, the adapter is not enabled; the user only gets a toast asking to
        // turn Bluetooth on, and false makes connect report 12.
        if (CtaInstallChecker.isCtaInstalled(mContext)) {
            mHandler.post(mToastCtaBluetoothShowner);
        } else {
            // The success toast is posted only when the enable request was accepted; the adapter
            // turning on is then reported by ACTION_STATE_CHANGED.
            result = mBtAdapter.enable();
            if (result) {
                mHandler.post(mToastTurnBluetoothOnShowner);
            }
        }
        return result;
    }
}
