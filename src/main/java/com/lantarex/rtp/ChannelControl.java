/*
 * Adapts calls that carry an SrtpReceiver into calls on a SessionListener2, passing the receiver's
 * owner instead of the receiver. SrtpReceiver hands an instance to its native context when it is
 * created. List updates reach only listeners that also implement ExtendedSessionListener.
 */
package com.lantarex.rtp;

import unnamed.ExtendedSessionListener;
import unnamed.SessionListener2;

public class ChannelControl {
   private SessionListener2 target;
   private ExtendedSessionListener extendedTarget;

   public ChannelControl (SessionListener2 target) {
      this.target = target;
      // Checked once here so that configureList can quietly drop list updates when the listener
      // lacks the extended interface.
      if (this.target instanceof ExtendedSessionListener)
         extendedTarget = (ExtendedSessionListener) this.target;
      else
         extendedTarget = null;
   }

   void configure (SrtpReceiver context, int id, int value) {
      target.onSessionOpened (context.getOwner (), id, value);
   }

   void configureRange (SrtpReceiver context, int id, int value, int mayId, int mayVal) {
      target.onSessionOpenedExt (context.getOwner (), id, value, mayId, mayVal);
   }

   void configureList (SrtpReceiver context, int index, int count, RtpAppEntry[] applications) {
      if (extendedTarget != null)
         extendedTarget.onSessionUpdate (context.getOwner (), index, count, applications);
   }

   void query (SrtpReceiver context, int flags, int val) {
      target.onSessionClosed (context.getOwner (), flags, val);
   }

   void queryRange (SrtpReceiver context, int flags, int val, int mayFlags, int mayVal) {
      target.onSessionClosedExt (context.getOwner (), flags, val, mayFlags, mayVal);
   }
};
