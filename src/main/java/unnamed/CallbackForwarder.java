package unnamed;

import android.os.Bundle;

/**
 * Relays remote callbacks to whichever listeners are currently set. Each field is read once into a
 * local so a concurrent clear cannot cause a null dereference between check and call.
 */
class CallbackForwarder extends RemoteControlClientStub {
   ConnectionListener listener;
   BundleListener bundleListener;

   @Override
   public void onEvent() {
      ConnectionListener listener = this.listener;
      if(listener != null) {
         listener.onReady();
      }

   }

   public void onEventCode(int code) {
      ConnectionListener listener = this.listener;
      if(listener != null) {
         listener.onStatus(code);
      }

   }

   @Override
   public void onBundleEvent(String name, Bundle bundle) {
      BundleListener bundleListener = this.bundleListener;
      if(bundleListener != null) {
         bundleListener.onBundle(name, bundle);
      }

   }

   @Override
   public void onFlagsChanged(boolean first, boolean second) {
      ConnectionListener listener = this.listener;
      if(listener != null) {
         listener.onStateChange(first, second);
      }

   }
}
