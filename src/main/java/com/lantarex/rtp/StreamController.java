/*
 * Forwards item-added and item-removed events from an RtpSender to an ItemObserver, passing the
 * sender's sink instead of the sender.
 */
package com.lantarex.rtp;

import unnamed.ItemObserver;

public class StreamController {
   private ItemObserver delegate;
   public StreamController (ItemObserver delegate) {
      this.delegate = delegate;
   }

   void setParam (RtpSender sender, int val) {
      delegate.onItemAdded (sender.getSink (), val);
   }

   void getParam (RtpSender sender, int val) {
      delegate.onItemRemoved (sender.getSink (), val);
   }
};
