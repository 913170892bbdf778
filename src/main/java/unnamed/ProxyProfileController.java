/*
 * Controls the Android A2DP and headset Bluetooth profiles through the adapter's profile proxy
 * API, reaching every method by reflection on classes held by the shared BluetoothAudioExtension
 * manager. The manager owns all the state this class reads, including the adapter, the context and
 * the a2dpProxy and headsetProxy objects, and nothing here assigns those fields. enable requests
 * both proxies and disable closes them. The other methods look up connected devices, turn them
 * into flag bits, or connect, suspend and resume devices. Most methods skip a profile whose proxy
 * is still null, and reflection failures are logged instead of thrown.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

class ProxyProfileController implements BluetoothProfiles {
   /**
    * Source of every adapter, class, context and proxy value read in this class.
    */
   final BluetoothAudioExtension manager;
   /**
    * Dynamic proxy implementing the manager's service-listener interface. The manager is its
    * InvocationHandler, so every callback on it goes to the manager's invoke method. enable passes
    * it to getProfileProxy.
    */
   private Object proxyListener;

   ProxyProfileController(BluetoothAudioExtension manager) {
      this.manager = manager;
      this.proxyListener = null;
      this.proxyListener = Proxy.newProxyInstance(BluetoothAudioExtension.class.getClassLoader(), new Class[]{manager.serviceListenerClass}, manager);
   }

   /**
    * Clears flags[0], then sets bit 4 when the A2DP proxy lists a device with this address and bit
    * 2 when the headset proxy does; for example, a device on both gives 6. Returns 0 on success
    * and 2 after a logged reflection failure. flags needs at least one slot.
    */
   @Override
   public byte getProfileFlags(String address, int[] flags) {
      flags[0] = 0;

      byte result;
      try {
         if (this.manager.a2dpProxy != null) {
            // Looked up by name on each call; the raw List's elements are cast to BluetoothDevice.
            List devices = (List) this.manager.a2dpClass.getMethod("getConnectedDevices", (Class[]) null)
                  .invoke(this.manager.a2dpProxy, (Object[]) null);
            if (devices != null && !devices.isEmpty()) {
               for (BluetoothDevice device : (List<BluetoothDevice>) devices) {
                  // compareTo(...) == 0 is an exact, case-sensitive string match.
                  if (device.getAddress().compareTo(address) == 0) {
                     // A2DP connected
                     flags[0] |= 4;
                  }
               }
            }
         }

         if (this.manager.headsetProxy != null) {
            List devices = (List) this.manager.headsetClass.getMethod("getConnectedDevices", (Class[]) null)
                  .invoke(this.manager.headsetProxy, (Object[]) null);
            if (devices != null && !devices.isEmpty()) {
               for (BluetoothDevice device : (List<BluetoothDevice>) devices) {
                  if (device.getAddress().compareTo(address) == 0) {
                     // headset connected
                     flags[0] |= 2;
                  }
               }
            }
         }
         result = 0;
      } catch (NoSuchMethodException e) {
         BluetoothAudioExtension.LOG.severe("Unable to check connections - missing API");
         // A failure partway through keeps any bit already set in flags[0] alongside the result 2.
         result = 2;
      } catch (SecurityException e) {
         BluetoothAudioExtension.LOG.severe("Unable to check connections - missing security Clearance");
         result = 2;
      } catch (InvocationTargetException | IllegalAccessException e) {
         BluetoothAudioExtension.LOG.severe("Unable to check connections - Illegal Access");
         result = 2;
      }

      return result;
   }

   /**
    * Asks the adapter for the profile 2 and profile 1 proxies with proxyListener as the callback.
    * Android hands each proxy to that listener later instead of returning it, so no field changes
    * here.
    */
   @Override
   public void enable() {
      if (this.manager.adapter == null) {
         BluetoothAudioExtension.LOG.severe("Failed to create bluetooth adapter, not attempting to connect");
      } else {
         try {
            Method getProfileProxy = this.manager.adapterClass.getMethod("getProfileProxy", Class.forName("android.content.Context"), this.manager.serviceListenerClass, int.class);
            // profile 2 is A2DP, profile 1 is the headset profile
            getProfileProxy.invoke(this.manager.adapter, this.manager.context, this.proxyListener, 2);
            // Runs only if the A2DP request did not throw.
            getProfileProxy.invoke(this.manager.adapter, this.manager.context, this.proxyListener, 1);
         } catch (ClassNotFoundException | NoSuchMethodException e) {
            BluetoothAudioExtension.LOG.severe("Unable to connect to profiles - missing API");
         } catch (SecurityException e) {
            BluetoothAudioExtension.LOG.severe("Unable to connect to profiles - missing security Clearance");
         } catch (InvocationTargetException | IllegalAccessException e) {
            BluetoothAudioExtension.LOG.severe("Unable to connect to profiles - Illegal Access");
         }
      }
   }

   /**
    * Uses the headset proxy. Any connected device with the same address as device is disconnected,
    * then connect is called for device, so a device that is already connected is dropped and
    * reconnected. Does nothing when headsetProxy is null.
    */
   @Override
   public void connectA2dp(BluetoothDevice device) {
      if (this.manager.headsetProxy != null) {
         try {
            List devices = (List) this.manager.headsetClass.getMethod("getConnectedDevices", (Class[]) null)
                  .invoke(this.manager.headsetProxy, (Object[]) null);
            if (devices != null && !devices.isEmpty()) {
               for (Object connected : devices) {
                  if (((BluetoothDevice) connected).getAddress().compareTo(device.getAddress()) == 0) {
                     this.manager.headsetClass.getMethod("disconnect", this.manager.deviceClass).invoke(this.manager.headsetProxy, connected);
                  }
               }
            }

            this.manager.headsetClass.getMethod("connect", this.manager.deviceClass).invoke(this.manager.headsetProxy, device);
         } catch (NoSuchMethodException e) {
            BluetoothAudioExtension.LOG.severe("Unable to connect using HFP - missing API");
         } catch (SecurityException e) {
            BluetoothAudioExtension.LOG.severe("Unable to connect using HFP - missing security Clearance");
         } catch (InvocationTargetException | IllegalAccessException e) {
            BluetoothAudioExtension.LOG.severe("Unable to connect using HFP - Illegal Access");
         }
      }
   }

   /**
    * Calls resumeSink on the A2DP proxy for every connected device whose address equals address.
    * Nothing happens when a2dpProxy is null or no device matches, and failures are logged.
    */
   @Override
   public void prepareConnection(String address) {
      if (this.manager.a2dpProxy != null) {
         try {
            List devices = (List) this.manager.a2dpClass.getMethod("getConnectedDevices", (Class[]) null)
                  .invoke(this.manager.a2dpProxy, (Object[]) null);
            if (devices != null && !devices.isEmpty()) {
               for (Object connected : devices) {
                  if (((BluetoothDevice) connected).getAddress().compareTo(address) == 0) {
                     this.manager.a2dpClass.getMethod("resumeSink", this.manager.deviceClass).invoke(this.manager.a2dpProxy, connected);
                  }
               }
            }
         } catch (NoSuchMethodException e) {
            BluetoothAudioExtension.LOG.severe("Unable to check sink - missing API");
         } catch (SecurityException e) {
            BluetoothAudioExtension.LOG.severe("Unable to check sink - missing security Clearance");
         } catch (InvocationTargetException | IllegalAccessException e) {
            BluetoothAudioExtension.LOG.severe("Unable to check sink - Illegal Access");
         }
      }
   }

   /**
    * Closes the headset proxy as profile 1 and the A2DP proxy as profile 2, the same ids used in
    * enable. The manager's proxy fields keep their values afterwards.
    */
   @Override
   public void disable() {
      try {
         // Looked up before the null checks, so a missing API is logged even when there are no
         // proxies.
         Method closeProfileProxy = this.manager.adapterClass.getMethod("closeProfileProxy", int.class, Class.forName("android.bluetooth.BluetoothProfile"));
         if (this.manager.headsetProxy != null) {
            // If this throws, the A2DP proxy is not closed.
            closeProfileProxy.invoke(this.manager.adapter, 1, this.manager.headsetProxy);
         }
         if (this.manager.a2dpProxy != null) {
            closeProfileProxy.invoke(this.manager.adapter, 2, this.manager.a2dpProxy);
         }
      } catch (ClassNotFoundException | NoSuchMethodException e) {
         BluetoothAudioExtension.LOG.severe("Unable to disconnect from profiles - missing API");
      } catch (SecurityException e) {
         BluetoothAudioExtension.LOG.severe("Unable to disconnect from profiles - missing security Clearance");
      } catch (IllegalAccessException | InvocationTargetException e) {
         BluetoothAudioExtension.LOG.severe("Unable to disconnect from profiles - Illegal Access");
      }
   }

   /**
    * Uses the A2DP proxy: suspends every connected device, calls connect for device, then calls
    * resumeSink for it. A missing suspendSink or resumeSink only logs at info level and the steps
    * continue. An exception thrown inside suspendSink, or a missing connect, falls to the outer
    * handlers and skips the rest.
    */
   @Override
   public void connectHeadset(BluetoothDevice device) {
      if (this.manager.a2dpProxy != null) {
         try {
            List devices = (List) this.manager.a2dpClass.getMethod("getConnectedDevices", (Class[]) null)
                  .invoke(this.manager.a2dpProxy, (Object[]) null);
            if (devices != null && !devices.isEmpty()) {
               try {
                  Method suspendSink = this.manager.a2dpClass.getMethod("suspendSink", this.manager.deviceClass);
                  for (Object connected : devices) {
                     suspendSink.invoke(this.manager.a2dpProxy, connected);
                  }
               } catch (NoSuchMethodException e) {
                  BluetoothAudioExtension.LOG.info("Missing suspendSink API during A2DP connection. Continuing anyway.");
               }
            }

            this.manager.a2dpClass.getMethod("connect", this.manager.deviceClass).invoke(this.manager.a2dpProxy, device);
            try {
               this.manager.a2dpClass.getMethod("resumeSink", this.manager.deviceClass).invoke(this.manager.a2dpProxy, device);
            } catch (NoSuchMethodException e) {
               BluetoothAudioExtension.LOG.info("Missing resumeSink API during A2DP connection. Continuing anyway.");
            }
         } catch (NoSuchMethodException e) {
            BluetoothAudioExtension.LOG.severe("Unable to connect using A2DP - missing API");
         } catch (SecurityException e) {
            BluetoothAudioExtension.LOG.severe("Unable to connect using A2DP - missing security Clearance");
         } catch (InvocationTargetException | IllegalAccessException e) {
            BluetoothAudioExtension.LOG.severe("Unable to connect using A2DP - Illegal Access");
         }
      }
   }

   /**
    * Calls disconnect on the headset proxy with device and returns true only when that call
    * returns true. Returns false when headsetProxy is null or after a logged failure.
    */
   @Override
   public boolean isA2dpConnected(BluetoothDevice device) {
      if (this.manager.headsetProxy != null) {
         try {
            if ((Boolean) this.manager.headsetClass.getMethod("disconnect", this.manager.deviceClass).invoke(this.manager.headsetProxy, device)) {
               return true;
            }
         } catch (NoSuchMethodException e) {
            BluetoothAudioExtension.LOG.severe("Unable to disconnect from HFP - missing API");
         } catch (SecurityException e) {
            BluetoothAudioExtension.LOG.severe("Unable to disconnect from HFP - missing security Clearance");
         } catch (InvocationTargetException | IllegalAccessException e) {
            BluetoothAudioExtension.LOG.severe("Unable to disconnect from HFP - Illegal Access");
         }
      }

      return false;
   }

   /**
    * Same pattern, using the A2DP proxy's disconnect.
    */
   @Override
   public boolean isHeadsetConnected(BluetoothDevice device) {
      if (this.manager.a2dpProxy != null) {
         try {
            if ((Boolean) this.manager.a2dpClass.getMethod("disconnect", this.manager.deviceClass).invoke(this.manager.a2dpProxy, device)) {
               return true;
            }
         } catch (NoSuchMethodException e) {
            BluetoothAudioExtension.LOG.severe("Unable to disconnect from A2DP - missing API");
         } catch (SecurityException e) {
            BluetoothAudioExtension.LOG.severe("Unable to disconnect from A2DP - missing security Clearance");
         } catch (InvocationTargetException | IllegalAccessException e) {
            BluetoothAudioExtension.LOG.severe("Unable to disconnect from A2DP - Illegal Access");
         }
      }

      return false;
   }
}
