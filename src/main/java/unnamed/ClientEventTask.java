/*
 * Runnable that hands an item-removed event and its code to the dispatcher's listener, doing
 * nothing if the listener is null.
 */
package unnamed;

class ClientEventTask implements Runnable {
    final CallbackDispatcher owner;
    final RtpTransmitter event;
    final int code;

    ClientEventTask(CallbackDispatcher nc, RtpTransmitter nevent, int ncode) {
        super();
        owner = nc;
        event = nevent;
        code = ncode;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onItemRemoved(event, code);
        }
    }

}
