/*
 * Carries one audio blocking event from the server event handler to a listener; notifyClient
 * passes the stored event unchanged to audioBlockingNotificationReceived.
 */
package unnamed;

class AudioBlockingDispatch
implements ClientCallback2 {
    final VncServerEventHandler handler;
    final AudioBlockingEvent notification;

    AudioBlockingDispatch(VncServerEventHandler vncServerEventHandler, AudioBlockingEvent audioBlockingEvent) {
        this.handler = vncServerEventHandler;
        this.notification = audioBlockingEvent;
    }

    @Override
    public void notifyClient(VncServerListener vncServerListener) {
        vncServerListener.audioBlockingNotificationReceived(this.notification);
    }
}
