package unnamed;

/**
 * Carries one server event configuration record and passes that same record to every listener it
 * notifies.
 */
class ServerEventConfigSentCallback
       implements ClientCallback2 {
   final VncServerEventHandler holder;
   final BaseRecord config;

   ServerEventConfigSentCallback(VncServerEventHandler vncServerEventHandler, BaseRecord baseRecord) {
      holder = vncServerEventHandler;
      config = baseRecord;
   }

   @Override
   public void notifyClient(VncServerListener vncServerListener) {
      VncServerListener listener = vncServerListener;
      listener.serverEventConfigSentCb(config);
   }
}
