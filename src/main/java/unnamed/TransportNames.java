/*
 * Transport label strings. The fields are public, static and not final, so any code can change
 * them, and ClientProfile reads vncTransport on every call.
 */
package unnamed;

public class TransportNames {
    public static String vncTransport = "VNC";
    public static String rtpTransport = "RTP";
    public static String bta2dpTransport = "BTA2DP";
    public static String bthfpTransport = "BTHFP";
    public static String dapTransport = "DAP";
    public static String cdbTransport = "CDB";
    public static String wfdTransport = "WFD";
    public static String visualTransport = "Visual";
}
