/*
 * Locates an OpenVPN executable for the device and builds the command line that starts it. If no
 * executable copy is in the cache directory, it copies one from the app assets. It also builds the
 * broadcast action strings the VPN code uses. buildCommand calls findBinaryPath, which tries each
 * candidate ABI in turn and uses copyBinary when no usable copy exists yet. Each action getter
 * passes its own fixed suffix to VpnConfigUtils.buildPrefKey.
 */
package co.mellevel.lib.config;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import co.mellevel.lib.openvpn.NativeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class OpenVpnBinary {
    /**
     * On API 16 and up this picks the pie build. Both the asset name and the cached file name are
     * built from this value, so they always agree.
     */
    private static String getBinaryName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return "pie_openvpn";
        } else {
            return "nopie_openvpn";
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    public static String getBindServiceAction(Context context) {
        return VpnConfigUtils.buildPrefKey(context, "openvpn_bind_service");
    }

    public static String getConfigPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
    }

    public static String getReplaceServerAction(Context context) {
        return VpnConfigUtils.buildPrefKey(context, "replace_valid_server");
    }

    public static String getTimerTaskAction(Context context) {
        return VpnConfigUtils.buildPrefKey(context, "timer_task");
    }

    public static String getBroadcastStatusAction(Context context) {
        return VpnConfigUtils.buildPrefKey(context, "openvpn_broadcast_status");
    }

    /**
     * Example: on API 21+ with the native ABI "arm64-v8a", it checks for
     * cacheDir/c_pie_openvpn.arm64-v8a, or copies it from the asset pie_openvpn.arm64-v8a. It
     * returns null when every candidate fails.
     */
    private static String findBinaryPath(Context context) {
        String[] abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = getSupportedAbis();
        } else {
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }

        String nativeAbi = NativeUtils.getNativeAPI();
        // When the ABI reported by NativeUtils differs from the first platform ABI, only the
        // native ABI is tried and the platform list is dropped.
        if (!nativeAbi.equals(abis[0])) {
            abis = new String[]{nativeAbi};
        }

        for (String abi : abis) {
            File out = new File(context.getCacheDir(), "c_" + getBinaryName() + "." + abi);

            // An existing executable copy is reused without being copied again. Otherwise the
            // asset is copied, and the first ABI that succeeds wins.
            if ((out.exists() && out.canExecute()) || copyBinary(context, abi, out))
                return out.getPath();
        }
        return null;
    }

    /**
     * Changes args in place and returns the same array. It expects args[0] to be the binary path
     * built by buildCommand.
     */
    public static String[] toNoPieBinary(String[] args) {
        args[0] = args[0].replace("pie_openvpn", "nopie_openvpn");
        return args;
    }

    public static String getActivateAction(Context context) {
        return VpnConfigUtils.buildPrefKey(context, "openvpn_activate");
    }

    /**
     * Returns null when no binary could be found or copied. Otherwise it returns three elements:
     * the binary path, "--config" and the client.conf path in the cache directory.
     */
    public static String[] buildCommand(Context context) {
        Vector<String> args = new Vector<>();
        String binaryPath = findBinaryPath(context);
        if (binaryPath == null)
            return null;

        args.add(binaryPath);
        args.add("--config");
        args.add(getConfigPath(context));

        return args.toArray(new String[args.size()]);
    }

    /**
     * Both streams are closed, also when a read or write fails. A failed write can leave a
     * partial file behind, and that file will fail the canExecute check on the next attempt.
     */
    private static boolean copyBinary(Context ctx, String abi, File out) {
        try (InputStream is = ctx.getAssets().open(getBinaryName() + "." + abi);
             FileOutputStream fos = new FileOutputStream(out)) {
            byte buf[] = new byte[4096];
            // Copies in 4096-byte chunks until read returns 0 or -1 at end of stream.
            int lenread = is.read(buf);
            while (lenread > 0) {
                fos.write(buf, 0, lenread);
                lenread = is.read(buf);
            }
            fos.close();
            return out.setExecutable(true);
        } catch (IOException e) {
            return false;
        }
    }
}
