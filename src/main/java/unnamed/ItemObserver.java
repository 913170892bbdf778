package unnamed;

/**
 * Reports items added to or removed from a transmitter.
 */
public interface ItemObserver {
   void onItemRemoved(RtpTransmitter transmitter, int id);

   void onItemAdded(RtpTransmitter transmitter, int id);
}
