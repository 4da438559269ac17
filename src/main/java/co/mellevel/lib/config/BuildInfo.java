package co.mellevel.lib.config;

/**
 * Build-time constants. getAppSign returns as, PACKAGE_NAME goes into request headers and
 * signatures, and APP_NAME into the user agent.
 */
public class BuildInfo {

    public static final boolean iv = true;

    public static final String as = "7Yg3gQbUjYPF3/RHVmbO3tO3H/g=";
    public static final int VERSION_CODE = 2019122423;
    public static final String VERSION_NAME = "3.0.2";
    public static final String PACKAGE_NAME = "free.vpn.unblock.proxy.turbovpn";
    public static final String APP_NAME = "Turbo VPN";
    public static final String cc = "ir";
    public static final String sop = "43211";

    public static String getAppUuid() {
        return "5b36bdc2852fa86a";
    }
}
