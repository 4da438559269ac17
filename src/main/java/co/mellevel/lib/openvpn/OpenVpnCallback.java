package co.mellevel.lib.openvpn;

/**
 * Receives a VPN engine's state changes and errors. Status numbers: 0 disconnected, 2 starting,
 * 4 connecting, 5 auth, 7 get config, 8 connected, 9 reconnecting, 10 wait.
 */
public interface OpenVpnCallback {
    /**
     * protocol names the engine, e.g. "ov" for OpenVPN, so one callback serves several engines.
     */
    void onStatusChanged(String protocol, int status);

    void onErrorReport(String protocol, int errorType, String message);
}
