/*
 * Broadcast receiver that, for any intent it gets, has its ScreenStateMonitor report the current
 * keyguard state to all listeners.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenReceiver2 extends BroadcastReceiver {
  final ScreenStateMonitor owner;

  ScreenReceiver2(ScreenStateMonitor owner) {
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    owner.notifyListeners();
  }
}
