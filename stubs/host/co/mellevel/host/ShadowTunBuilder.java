package co.mellevel.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the tun device (tests and the start only): a shadow of VpnService.Builder that
 * records the addresses, routes, DNS servers and disallowed apps it is given; establish returns a
 * descriptor of a plain file in the cache and keeps the builder as the last tunnel.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The builder of the last tunnel established. */
    public static volatile ShadowTunBuilder lastTunnel;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        return addAddress(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        routes.add(address.getHostAddress() + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    /** Like the system, refuses a package that is not installed. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApps.add(packageName);
        return real;
    }

    /**
     * The system returns null when the app is not prepared; this always opens a file, the same
     * cache file for every tunnel.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
        lastTunnel = this;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
