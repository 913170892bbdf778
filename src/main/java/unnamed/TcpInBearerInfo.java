package unnamed;

/**
 * Fixed descriptive strings for the TCP listen bearer; none of the values depend on the bearer
 * instance.
 */
class TcpInBearerInfo
       implements ServerInfo2 {
   final TcpInBearer bearer;

   TcpInBearerInfo(TcpInBearer tcpInBearer) {
      bearer = tcpInBearer;
   }

   @Override
   public String getProductName() {
      return "MLL";
   }

   @Override
   public String getVersion() {
      // The version and vendor getters return descriptive text rather than a version or vendor
      // name.
      return "VNC TCP DrabeFen Listen bearer";
   }

   @Override
   public String getVendor() {
      return "Listens for incoming TCP connections from a VNC Mobile Viewer or VNC Mobile Server";
   }

   @Override
   public String getBuildId() {
      return "3.4.1.7656";
   }
}
