package unnamed;

/**
 * A default DAP entry whose URL is built from an optional protocol and port.
 */
class DapServiceDescriptor {
   private int port;
   private String name;
   private String protocol;

   DapServiceDescriptor(String name) {
      this.name = name;
      this.protocol = null;
      this.port = -1;
   }

   DapServiceDescriptor(String name, String protocol) {
      this.name = name;
      this.protocol = protocol;
      this.port = -1;
   }

   DapServiceDescriptor(String name, String protocol, int port) {
      this.name = name;
      this.protocol = protocol;
      this.port = port;
   }

   String getName() {
      return this.name;
   }

   String getUrl(String host) {
      String url = "";
      if(this.protocol != null) {
         url = this.protocol + "://" + host;
      }

      return this.port >= 0 ? url + ":" + this.port : url;
   }
}
