/*
 * Callbacks a client implements to follow a connection attempt through preparation, server
 * selection, connecting, connected, disconnect and error events, plus queries for server latency
 * and usability.
 */
package co.mellevel.lib;

import android.content.Intent;

import co.mellevel.lib.model.VpnServer;

/**
 * Events reported while connecting to the VPN service.
 */

public interface VpnEventListener {
    void onPrepared();

    void onServerConnected(VpnServer currentVpn);

    void onDisconnected();

    boolean onRetryError(int port, String proto);

    void onError(int code, String msg);

    void onServerConnecting(VpnServer currentVpn);

    void onServerSelected(VpnServer currentVpn);

    long getServerLatency(VpnServer server);

    void onServiceIntent(Intent serviceIntent);

    boolean isServerUsable(VpnServer vpnServer);
}
