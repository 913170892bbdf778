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
   public String getName() {
      return "MLL";
   }

   @Override
   public String getFullName() {
      return "VNC TCP DrabeFen Listen bearer";
   }

   @Override
   public String getDescription() {
      return "Listens for incoming TCP connections from a VNC Mobile Viewer or VNC Mobile Server";
   }

   @Override
   public String getVersion() {
      return "3.4.1.7656";
   }
}
