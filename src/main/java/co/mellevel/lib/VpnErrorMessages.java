/*
 * Turns integer VPN error codes 1 to 8 into fixed upper-case names, held in a static SparseArray
 * filled once when the class loads.
 */
package co.mellevel.lib;

import android.util.SparseArray;

/**
 * Maps VPN error codes to their names.
 */

public class VpnErrorMessages {
    private static SparseArray<String> errorNames = new SparseArray<>();

    static {
        errorNames.put(1, "VPN_TRAFFIC_OUT");
        errorNames.put(2, "VPN_SERVER_INVALID");
        errorNames.put(3, "VPN_CONFIG_INVALID");
        errorNames.put(4, "OS_INCOMPATIBLE");
        errorNames.put(5, "VPN_NOT_AUTH");
        errorNames.put(6, "VPN_NETWORK_INVALID");
        errorNames.put(7, "FAIL_TO_AUTHORIZE");
        errorNames.put(8, "FAIL_TO_START_SERVICE");
    }

    /**
     * Any other code, including 0 and negative ones, returns "UNKNOWN".
     */
    public static String getErrorName(int error) {
        String errorName = errorNames.get(error);
        return errorName == null ? "UNKNOWN" : errorName;
    }
}
