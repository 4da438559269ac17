package com.sollalor.helper;

import android.content.Context;

import co.mellevel.lib.VpnAgent;

/**
 * Helpers shared by the sollalor views.
 */
public class Utils {

    /**
     * Whether the VPN tunnel is up; the back-press ad overlay is shown only while it is not.
     */
    public static boolean isConnected(Context context) {
        // This reads the agent's state at each call; nothing is cached.
        return VpnAgent.getInstance(context).isVpnRunning();
    }
}
