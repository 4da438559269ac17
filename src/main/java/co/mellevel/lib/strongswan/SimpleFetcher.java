package co.mellevel.lib.strongswan;

/**
 * Switches the native IPsec library's CRL and OCSP downloads on while a tunnel is being set up
 * and off when it is torn down. The native library here fetches nothing, so neither call has
 * anything to do.
 */
public class SimpleFetcher {

    /**
     * Synchronized on the class, so an enable and a disable never run at the same time.
     */
    public static synchronized void enable() {
    }

    public static synchronized void disable() {
    }
}
