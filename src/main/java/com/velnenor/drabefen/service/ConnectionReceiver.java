/*
 * Listens for A2DP and headset connection-state broadcasts for its owner and reacts only when a
 * device drops from connecting or connected to disconnecting or disconnected. Each broadcast is
 * handled under the owner's mSync lock and ignored unless the owner's mConnected flag is set. When
 * the dropping device is the owner's client, the owner's per-profile disconnect handler runs. When
 * it is another device, the owner reconnects its client through connectBluetoothAsDrabeFen, but
 * only if no non-client device is connecting or connected on the other profile. The owner creates,
 * registers and unregisters this receiver in its enable method.
 */
package com.velnenor.drabefen.service;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadCastReceiver.
 *
 */
class ConnectionReceiver extends BroadcastReceiver {

    /**
     * Outer class.
     */
    final SomcBluetoothAudioSupportImpl owner;

    /**
     * Constructor.
     *
     * @param impl Outer class.
     */
    ConnectionReceiver(SomcBluetoothAudioSupportImpl impl) {
        // The owner supplies the lock, the enabled flag and each helper that onReceive uses to
        // decide; this receiver keeps no state of its own.
        this.owner = impl;
    }

    /**
     * Logs state.
     *
     * @param intent {@link Intent}.
     */
    private void logState(Intent intent) {
        // A missing state extra defaults to -1, which profileStateToString prints as an unknown
        // state. A missing device logs as null for both name and address.
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String btAddress = null;
        String btName = null;
        if (null != device) {
            btAddress = device.getAddress();
            btName = device.getName();
        }
        int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        int oldState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
        Log.d("DrabeFenServer",
                SomcBluetoothAudioSupportImpl.SUB_TAG + action + ": " + btName + "[" + btAddress
                        + "] " + SomcBluetoothAudioSupportImpl.profileStateToString(oldState)
                        + " -> " + SomcBluetoothAudioSupportImpl.profileStateToString(newState));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Holding the owner's lock keeps the enabled flag, the client address and the proxies
        // steady while one broadcast is handled; enable and the owner's other entry points take
        // the same lock.
        synchronized (owner.mSync) {
            if (owner.mConnected) {
                String action = intent.getAction();
                if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    if (DrabeFenServerDebug.DBG) {
                        logState(intent);
                    }
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int currentState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE,
                            -1);
                    // isClientBluetoothDevice returns false for a null device, so a broadcast
                    // without a device extra falls into the non-client branch.
                    if (owner.isClientBluetoothDevice(device)) {
                        // With the -1 defaults the transition test fails, so a broadcast lacking
                        // state extras changes nothing.
                        if (SomcBluetoothAudioSupportImpl.isTransitionToDisconnect(previousState,
                                currentState)) {
                            owner.onClientA2dpDisconnected(device);
                        }
                    } else {
                        if (SomcBluetoothAudioSupportImpl.isTransitionToDisconnect(previousState,
                                currentState)) {
                            // A non-client A2DP drop checks the headset profile. For example, if a
                            // non-client headset is still connected or connecting, the client is
                            // not reconnected.
                            if (!owner.anyNonClientHeadsetConnect()) {
                                // Reconnect the client profiles
                                owner.connectBluetoothAsDrabeFen();
                            }
                        }
                    }
                } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    if (DrabeFenServerDebug.DBG) {
                        logState(intent);
                    }
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int currentState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE,
                            -1);
                    if (owner.isClientBluetoothDevice(device)) {
                        if (SomcBluetoothAudioSupportImpl.isTransitionToDisconnect(previousState,
                                currentState)) {
                            owner.onClientHeadsetDisconnected(device);
                        }
                    } else {
                        if (SomcBluetoothAudioSupportImpl.isTransitionToDisconnect(previousState,
                                currentState)) {
                            // This mirrors the A2DP branch with the profiles swapped: a non-client
                            // headset drop reconnects the client only when no non-client A2DP
                            // device is connecting or connected.
                            if (!owner.anyNonClientA2DPConnect()) {
                                // Reconnect the client profiles
                                owner.connectBluetoothAsDrabeFen();
                            }
                        }
                    }
                } else {
                    if (DrabeFenServerDebug.DBG) {
                        Log.e("DrabeFenServer",
                                SomcBluetoothAudioSupportImpl.SUB_TAG + "Unknown action: "
                                        + intent.getAction());
                    }
                }
            }
        }
    }
}
