package co.mellevel.lib.openvpn;

import android.os.Build;

/**
 * Facts about the native code shipped with the app.
 */
public class NativeUtils {
    /**
     * The ABI the bundled OpenVPN binary is built for: the device's primary ABI.
     */
    public static String getNativeAPI() {
        // Index 0 is the device's most preferred ABI. The array is never empty.
        return Build.SUPPORTED_ABIS[0];
    }
}
