package co.mellevel.lib.config;

/**
 * Build-time constants. getAppSign returns as, pn goes into request headers and signatures, and sn
 * into the user agent.
 */
public class BuildInfo {

    public static final boolean iv = true;

    public static final String as = "7Yg3gQbUjYPF3/RHVmbO3tO3H/g=";
    public static final int vc = 2019122423;
    public static final String vn = "3.0.2";
    public static final String pn = "free.vpn.unblock.proxy.turbovpn";
    public static final String sn = "Turbo VPN";
    public static final String cc = "ir";
    public static final String sop = "43211";

    public static String randomUUID() {
        return "5b36bdc2852fa86a";
    }
}
