package co.mellevel.lib.openvpn;

/**
 * Settings shared by the OpenVPN sessions.
 */
public class OpenVpnConfig {
    /**
     * Sent to the server as the client's GUI version in its peer info; none when null.
     */
    public static String tag;
}
