/*
 * Controls the A2DP and headset profiles through profile objects built directly from public
 * constructors of the manager's a2dpClass and headsetClass. These objects are then driven by
 * methods looked up by name, such as getConnectedSinks, getCurrentHeadset, connectSink and
 * connectHeadset. Unlike the proxy-based controller, enable and disable here write the manager's
 * a2dpProxy and headsetProxy fields themselves. Every other method reads those fields and skips a
 * profile whose object is null, as both are after a successful disable. Reflection failures are
 * logged rather than thrown.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

class ReflectionProfileController implements BluetoothProfiles {
   /**
    * Owns the context, reflected classes, address and both profile objects used here.
    */
   final BluetoothAudioExtension manager;

   ReflectionProfileController(BluetoothAudioExtension manager) {
      this.manager = manager;
   }

   /**
    * Clears flags[0], then sets bit 4 when address is among the A2DP connected sinks and bit 2
    * when it is the current headset in the connected state; for example, both give 6. The headset
    * object reports a single current device, so bit 2 can match only that one. Returns 0, or 2
    * after a logged reflection failure.
    */
   @Override
   public byte getProfileFlags(String address, int[] flags) {
      flags[0] = 0;

      byte result;
      try {
         if (this.manager.a2dpProxy != null) {
            Set sinks = (Set) this.manager.a2dpClass.getMethod("getConnectedSinks", (Class[]) null)
                  .invoke(this.manager.a2dpProxy, (Object[]) null);
            if (sinks != null && !sinks.isEmpty()) {
               for (BluetoothDevice device : (Set<BluetoothDevice>) sinks) {
                  // Exact, case-sensitive address match.
                  if (device.getAddress().compareTo(address) == 0) {
                     // A2DP connected
                     flags[0] |= 4;
                  }
               }
            }
         }

         if (this.manager.headsetProxy != null) {
            // getCurrentHeadset yields one device or null; getState is asked only when that device
            // matches address.
            BluetoothDevice headset = (BluetoothDevice) this.manager.headsetClass.getMethod("getCurrentHeadset", (Class[]) null)
                  .invoke(this.manager.headsetProxy, (Object[]) null);
            // state 2 is "connected"
            if (headset != null && headset.getAddress().compareTo(address) == 0
                  && ((Integer) this.manager.headsetClass.getMethod("getState", this.manager.deviceClass)
                        .invoke(this.manager.headsetProxy, headset)).intValue() == 2) {
               // headset connected
               flags[0] |= 2;
            }
         }
         result = 0;
      } catch (NoSuchMethodException e) {
         BluetoothAudioExtension.LOG.severe("Unable to check existing connections - missing API");
         result = 2;
      } catch (SecurityException e) {
         BluetoothAudioExtension.LOG.severe("Unable to check existing connections - missing security Clearance");
         result = 2;
      } catch (InvocationTargetException | IllegalAccessException e) {
         BluetoothAudioExtension.LOG.severe("Unable to check existing connections - Illegal Access");
         // Bits set before the failure stay in flags[0].
         result = 2;
      }

      return result;
   }

   /**
    * Builds each profile object from the first matching constructor returned by getConstructors.
    * A2DP needs one taking only a Context. The headset needs one taking a Context plus a type
    * whose name ends in ServiceListener, and null is passed for that second argument. With no
    * matching constructor a field keeps its previous value, and a failure in the A2DP block is
    * logged without stopping the headset block.
    */
   @Override
   public void enable() {
      try {
         Constructor[] constructors = this.manager.a2dpClass.getConstructors();
         for (int index = 0; index < constructors.length; index++) {
            Class[] parameterTypes = constructors[index].getParameterTypes();
            // Parameter types are matched by class name, not by Class identity.
            if (parameterTypes.length == 1 && parameterTypes[0].getName().compareTo("android.content.Context") == 0) {
               // break keeps the first matching constructor and ignores later ones.
               this.manager.a2dpProxy = constructors[index].newInstance(this.manager.context);
               break;
            }
         }
      } catch (InstantiationException e) {
         BluetoothAudioExtension.LOG.severe("Can't instantiate the A2DP profile - missing API");
      } catch (SecurityException e) {
         BluetoothAudioExtension.LOG.severe("Can't instantiate the A2DP profile - missing security Clearance");
      } catch (InvocationTargetException | IllegalAccessException e) {
         BluetoothAudioExtension.LOG.severe("Can't instantiate the A2DP profile - Illegal Access");
      }

      try {
         Constructor[] constructors = this.manager.headsetClass.getConstructors();
         for (int index = 0; index < constructors.length; index++) {
            Class[] parameterTypes = constructors[index].getParameterTypes();
            if (parameterTypes.length == 2
               && parameterTypes[0].getName().compareTo("android.content.Context") == 0
               && parameterTypes[1].getName().endsWith("ServiceListener")) {
               this.manager.headsetProxy = constructors[index].newInstance(this.manager.context, null);
               // Returns at the first match, so later constructors are not tried.
               return;
            }
         }
      } catch (InstantiationException e) {
         BluetoothAudioExtension.LOG.severe("Can't instantiate the headset profile - missing API");
      } catch (SecurityException e) {
         BluetoothAudioExtension.LOG.severe("Can't instantiate the Headset profile - missing security Clearance");
      } catch (InvocationTargetException | IllegalAccessException e) {
         BluetoothAudioExtension.LOG.severe("Can't instantiate the Headset profile - Illegal Access");
      }
   }

   /**
    * Uses the headset object. If its current headset has the same address as device, it is
    * disconnected with disconnectHeadset, then connectHeadset is called for device. Does nothing
    * when headsetProxy is null.
    */
   @Override
   public void connectA2dp(BluetoothDevice device) {
      if (this.manager.headsetProxy != null) {
         try {
            BluetoothDevice current = (BluetoothDevice) this.manager.headsetClass.getMethod("getCurrentHeadset", (Class[]) null)
                  .invoke(this.manager.headsetProxy, (Object[]) null);
            if (current != null && current.getAddress().compareTo(device.getAddress()) == 0) {
               this.manager.headsetClass.getMethod("disconnectHeadset", this.manager.deviceClass).invoke(this.manager.headsetProxy, current);
            }

            this.manager.headsetClass.getMethod("connectHeadset", this.manager.deviceClass).invoke(this.manager.headsetProxy, device);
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
    * Calls resumeSink on each connected A2DP sink that passes the address check. Nothing happens
    * when a2dpProxy is null or the sink set is empty, and failures are logged.
    */
   @Override
   public void prepareConnection(String address) {
      if (this.manager.a2dpProxy != null) {
         try {
            Set sinks = (Set) this.manager.a2dpClass.getMethod("getConnectedSinks", (Class[]) null)
                  .invoke(this.manager.a2dpProxy, (Object[]) null);
            if (sinks != null && !sinks.isEmpty()) {
               for (Object sink : sinks) {
                  if (((BluetoothDevice) sink).getAddress().compareTo(this.manager.address) == 0) {
                     this.manager.a2dpClass.getMethod("resumeSink", this.manager.deviceClass).invoke(this.manager.a2dpProxy, sink);
                  }
               }
            }
         } catch (NoSuchMethodException e) {
            BluetoothAudioExtension.LOG.severe("Unable to check connected sinks - missing API");
         } catch (SecurityException e) {
            BluetoothAudioExtension.LOG.severe("Unable to check connected sinks - missing security Clearance");
         } catch (InvocationTargetException | IllegalAccessException e) {
            BluetoothAudioExtension.LOG.severe("Unable to check connected sinks - Illegal Access");
         }
      }
   }

   /**
    * Calls close on the headset object, then clears both manager profile fields. If close throws,
    * the assignments are skipped and both fields stay set.
    */
   @Override
   public void disable() {
      try {
         if (this.manager.headsetProxy != null) {
            this.manager.headsetClass.getMethod("close", (Class[]) null).invoke(this.manager.headsetProxy, (Object[]) null);
         }

         this.manager.a2dpProxy = null;
         // Until these fields are set again, the other methods skip both profiles.
         this.manager.headsetProxy = null;
      } catch (NoSuchMethodException e) {
         BluetoothAudioExtension.LOG.severe("Unable to disconnect from profiles - missing API");
      } catch (SecurityException e) {
         BluetoothAudioExtension.LOG.severe("Unable to disconnect from profiles - missing security Clearance");
      } catch (InvocationTargetException | IllegalAccessException e) {
         BluetoothAudioExtension.LOG.severe("Unable to disconnect from profiles - Illegal Access");
      }
   }

   /**
    * Uses the A2DP object: suspends every connected sink, then calls connectSink and resumeSink
    * for device. The target itself is suspended if it was already a connected sink, and is then
    * resumed. The two try blocks are independent, but inside the second a failing connectSink
    * skips resumeSink.
    */
   @Override
   public void connectHeadset(BluetoothDevice device) {
      if (this.manager.a2dpProxy != null) {
         // suspend the other sinks first; failures here do not stop the connection attempt
         try {
            Set sinks = (Set) this.manager.a2dpClass.getMethod("getConnectedSinks", (Class[]) null)
                  .invoke(this.manager.a2dpProxy, (Object[]) null);
            if (sinks != null && !sinks.isEmpty()) {
               // Looked up only when there is at least one sink, and reused for each one.
               Method suspendSink = this.manager.a2dpClass.getMethod("suspendSink", this.manager.deviceClass);
               for (Object sink : sinks) {
                  suspendSink.invoke(this.manager.a2dpProxy, sink);
               }
            }
         } catch (NoSuchMethodException e) {
            BluetoothAudioExtension.LOG.severe("Unable to disconnect other sinks - missing API");
         } catch (SecurityException e) {
            BluetoothAudioExtension.LOG.severe("Unable to disconnect other sinks - missing security Clearance");
         } catch (InvocationTargetException | IllegalAccessException e) {
            BluetoothAudioExtension.LOG.severe("Unable to disconnect other sinks - Illegal Access");
         }

         try {
            this.manager.a2dpClass.getMethod("connectSink", this.manager.deviceClass).invoke(this.manager.a2dpProxy, device);
            this.manager.a2dpClass.getMethod("resumeSink", this.manager.deviceClass).invoke(this.manager.a2dpProxy, device);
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
    * Calls disconnectHeadset on the headset object with device and returns true only when that
    * call returns true. Returns false when headsetProxy is null or after a logged failure.
    */
   @Override
   public boolean isA2dpConnected(BluetoothDevice device) {
      if (this.manager.headsetProxy != null) {
         try {
            if ((Boolean) this.manager.headsetClass.getMethod("disconnectHeadset", this.manager.deviceClass).invoke(this.manager.headsetProxy, device)) {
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
    * Same pattern, using disconnectSink on the A2DP object.
    */
   @Override
   public boolean isHeadsetConnected(BluetoothDevice device) {
      if (this.manager.a2dpProxy != null) {
         try {
            if ((Boolean) this.manager.a2dpClass.getMethod("disconnectSink", this.manager.deviceClass).invoke(this.manager.a2dpProxy, device)) {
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
