package co.mellevel.lib.strongswan;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An address with a prefix length, such as 10.0.0.0/8 or fd00::1/128.
 */
public class CidrEntry {
    private final InetAddress address;
    private final int prefixLength;

    /**
     * getByName resolves a host name too, and throws when it cannot. The prefix is not checked:
     * RouteList expects 0 to 32 for IPv4 and 0 to 128 for IPv6.
     */
    public CidrEntry(String address, int prefixLength) throws UnknownHostException {
        this(InetAddress.getByName(address), prefixLength);
    }

    CidrEntry(InetAddress address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPrefixLength() {
        return prefixLength;
    }
}
