package unnamed;

import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.util.SparseArray;

import com.lantarex.dapserver.DapServerSdk;
import com.velnenor.drabefen.service.DrabeFenServerDebug;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps DAP servers per client ID, and per profile ID within each client, plus per-client
 * name-to-URL entries.
 */
public class DapManager extends AppInfo2 {
   private static final Vector defaultServices = new Vector();
   private boolean enabled;
   private HashMap configs;
   final AttestationStore store;
   byte[] certificate;
   protected final String serviceName;
   private HashMap servers;
   private Vector pendingPairs;
   private ServerState state;
   static final Logger LOG = Logger.getLogger("com.lantarex.drabefen.dap");

   public DapManager(String serviceName, AttestationStore store, AppHost host, boolean enabled, Vector pendingPairs) {
      super(host);
      this.configs = new HashMap();
      this.certificate = null;
      this.servers = new HashMap();
      this.pendingPairs = null;
      this.state = ServerState.STOPPED;
      this.serviceName = serviceName;
      this.store = store;
      // Certificate is still null here; the real one is supplied once a connection reports its
      // key.
      this.store.setLastNonce(this.certificate);
      this.enabled = enabled;
      this.pendingPairs = pendingPairs;
   }

   private void addEntry(SecureStore server, String name, String url) {
      try {
         byte[] value = this.store.getApplicationPublicKey(name);
         // Flag 2 is Base64.NO_WRAP, giving a single-line value. A null store value stays null.
         server.store(name, url, value != null ? Base64.encodeToString(value, 2) : null);
      } catch (ErrorCodeException e) {
         if(DrabeFenServerDebug.DBG == true) {
            logError(Level.SEVERE, "Failed to add: '" + name + " at: '" + url + "'", e);
         }
      }

   }

   void setState(ServerState state) {
      this.state = state;
      // Stopped maps to status 3, matching CdbServer's convention.
      this.setStatus(this.state == ServerState.STOPPED ? 3 : 1);
   }

   private void reportDapSupport(boolean supported) {
      Bundle bundle = new Bundle();
      bundle.putBoolean("ga_dap_support", supported);
      GaDataClient.setData(this.getHost().getContext(), bundle);
   }

   static String toPem(byte[] der) {
      // Flag 0 is Base64.DEFAULT, which ends in a newline, so the END line starts on its own line.
      return der == null ? null
            : "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(der, 0) + "-----END CERTIFICATE-----\n";
   }

   static void logError(Level level, String message, ErrorCodeException error) {
      if(DrabeFenServerDebug.DBG_INSECURE == true) {
         LOG.log(level, message, error);
      } else {
         LOG.log(level, message + " errorCode:" + error.errorCode);
      }

   }

   @Override
   public String getLabel() {
      return TransportNames.dapTransport;
   }

   @Override
   public synchronized String buildLaunchUri(int profileId, ConnectionState connection, String clientId, String ip) {
      if(DrabeFenServerDebug.DBG == true) {
         LOG.info("Server started with IP " + ip + " for profile ID " + profileId);
      }

      this.reportDapSupport(true);
      String url = this.getLabel() + "://" + ip + ":5399";
      SparseArray serverArray = (SparseArray) this.servers.get(clientId);
      if(serverArray == null) {
         serverArray = new SparseArray();
         this.servers.put(clientId, serverArray);
      }

      if((SecureStore) serverArray.get(profileId) == null) {
         try {
            DapServerListener listener = new DapServerListener(this);
            SecureStore server = DapServerSdk.createServer(0, 0, listener, new TpmCallbacks(this));
            listener.setServer(server);
            // Removes the URL before registering entries so they start from a clean state.
            server.remove(url);
            for(Pair pair : (Vector<Pair>) this.pendingPairs) {
               server.load((String) pair.second);
            }

            HashMap config = (HashMap) this.configs.get(clientId);
            if(config != null) {
               for(Map.Entry entry : (Set<Map.Entry>) config.entrySet()) {
                  this.addEntry(server, (String) entry.getKey(), (String) entry.getValue());
               }
            }

            for(DapServiceDescriptor descriptor : (Vector<DapServiceDescriptor>) defaultServices) {
               // Client-configured entries take precedence over defaults of the same name.
               if(config != null && config.containsKey(descriptor.getName())) {
                  continue;
               }

               this.addEntry(server, descriptor.getName(), descriptor.getUrl(ip));
            }

            server.open();
            this.setState(ServerState.RUNNING);
            // Stored only after open succeeds, so a failed launch can be retried.
            serverArray.put(profileId, server);
         } catch (ErrorCodeException e) {
            if(DrabeFenServerDebug.DBG == true) {
               logError(Level.SEVERE, "Failed to launch DAP server", e);
            }

            url = null;
         }
      }

      return url;
   }

   public synchronized void stopServers(String clientId) {
      SparseArray serverArray = (SparseArray) this.servers.get(clientId);
      if(serverArray != null) {
         for(int i = 0; i < serverArray.size(); ++i) {
            SecureStore server = (SecureStore) serverArray.valueAt(i);

            try {
               server.close();
            } catch (ErrorCodeException e) {
               if(DrabeFenServerDebug.DBG == true) {
                  logError(Level.SEVERE, "Failed to destroy DAP server", e);
               }
            }
         }

         // Entries are closed and emptied, but the client key stays in the map.
         serverArray.clear();
      }

   }

   public synchronized void addConfig(String clientId, String name, String url) {
      HashMap config = (HashMap) this.configs.get(clientId);
      if(config == null) {
         config = new HashMap();
         this.configs.put(clientId, config);
      }

      config.put(name, url);
      SparseArray serverArray = (SparseArray) this.servers.get(clientId);
      // Pushes the new entry into servers already running for the client; later servers get it at
      // launch.
      if(serverArray != null) {
         for(int i = 0; i < serverArray.size(); ++i) {
            this.addEntry((SecureStore) serverArray.valueAt(i), name, url);
         }
      }

   }

   @Override
   public synchronized boolean checkAccess(int profileId, ConnectionState connection) {
      if(DrabeFenServerDebug.DBG == true) {
         LOG.info("Terminating servers for profile ID " + profileId);
      }

      boolean terminated = false;
      for(SparseArray serverArray : (Collection<SparseArray>) this.servers.values()) {
         SecureStore server = (SecureStore) serverArray.get(profileId);
         if(server != null) {
            // Removed before closing so a failed close does not leave a stale entry.
            serverArray.remove(profileId);
            try {
               server.close();
               terminated = true;
            } catch (ErrorCodeException e) {
               if(DrabeFenServerDebug.DBG == true) {
                  logError(Level.SEVERE, "Failed to destroy DAP server", e);
               }
            }
         }
      }

      if(!terminated && DrabeFenServerDebug.DBG == true) {
         LOG.warning("Failed to find a server to terminate");
      }

      return terminated;
   }

   @Override
   public String getCategory() {
      return "bi";
   }

   @Override
   public String getDescription() {
      return "free";
   }

   public synchronized void shutdownAll() {
      for(SparseArray serverArray : (Collection<SparseArray>) this.servers.values()) {
         for(int i = 0; i < serverArray.size(); ++i) {
            SecureStore server = (SecureStore) serverArray.valueAt(i);

            try {
               server.close();
            } catch (ErrorCodeException e) {
               if(DrabeFenServerDebug.DBG == true) {
                  logError(Level.SEVERE, "Failed to destroy DAP server", e);
               }
            }
         }

         serverArray.clear();
      }

      this.servers.clear();
   }

   @Override
   public String getPackageName() {
      return "";
   }

   @Override
   public String getComponentName() {
      return this.serviceName;
   }

   @Override
   public int getPriority() {
      return -268435455;
   }

   @Override
   public int getType() {
      return 0;
   }

   @Override
   public AppConfig getMetadata() {
      AppConfig config = new AppConfig();
      config.componentName = this.getComponentName();
      config.label = this.getLabel();
      config.category = this.getCategory();
      config.priority = this.getPriority();
      return config;
   }

   static {
      defaultServices.add(new DapServiceDescriptor("DrabeFen:Device"));
      defaultServices.add(new DapServiceDescriptor("TerminalMode:UPnP-Server", "HTTP"));
      defaultServices.add(new DapServiceDescriptor("TerminalMode:RTP-Server", "RTP", 4000));
   }
}
