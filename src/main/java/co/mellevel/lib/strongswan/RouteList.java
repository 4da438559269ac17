package co.mellevel.lib.strongswan;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A set of address ranges built from CIDR entries, with union and subtraction, given back as the
 * fewest CIDR-aligned subnets. IPv6 ranges are kept above 2^128 so the families never mix.
 */
public class RouteList {
    /**
     * IPv4 values stay below 2^32, and IPv6 values sit at 2^128 or higher, so the two families are
     * never adjacent and never merge.
     */
    private static final BigInteger V6_BASE = BigInteger.ONE.shiftLeft(128);

    /** Sorted, disjoint, non-adjacent ranges as {first, last}. */
    private final List<BigInteger[]> ranges = new ArrayList<>();

    public void add(CidrEntry entry) {
        byte[] bytes = entry.getAddress().getAddress();
        int hostBits = bytes.length * 8 - entry.getPrefixLength();
        // Signum 1 keeps addresses with the top bit set positive. The shifts clear the host bits.
        BigInteger first = new BigInteger(1, bytes).shiftRight(hostBits).shiftLeft(hostBits);
        if (bytes.length == 16) {
            first = first.add(V6_BASE);
        }
        // The last address is first + 2^hostBits - 1.
        addRange(first, first.add(BigInteger.ONE.shiftLeft(hostBits)).subtract(BigInteger.ONE));
    }

    public void add(RouteList other) {
        for (BigInteger[] range : other.ranges) {
            addRange(range[0], range[1]);
        }
    }

    public void addAll(Collection<CidrEntry> entries) {
        for (CidrEntry entry : entries) {
            add(entry);
        }
    }

    /**
     * Each cut is applied to the whole list in turn. The pieces are added in order, so the list
     * stays sorted.
     */
    public void subtract(RouteList other) {
        for (BigInteger[] cut : other.ranges) {
            List<BigInteger[]> kept = new ArrayList<>();
            for (BigInteger[] range : ranges) {
                // The cut lies wholly before or after this range, so the range is kept whole.
                if (cut[1].compareTo(range[0]) < 0 || cut[0].compareTo(range[1]) > 0) {
                    kept.add(range);
                    continue;
                }
                // Keeps the part of the range before the cut, and below at 279 the part after it;
                // a cut in the middle leaves both.
                if (range[0].compareTo(cut[0]) < 0) {
                    kept.add(new BigInteger[]{range[0], cut[0].subtract(BigInteger.ONE)});
                }
                if (range[1].compareTo(cut[1]) > 0) {
                    kept.add(new BigInteger[]{cut[1].add(BigInteger.ONE), range[1]});
                }
            }
            ranges.clear();
            ranges.addAll(kept);
        }
    }

    public Iterable<CidrEntry> getRoutes() {
        List<CidrEntry> routes = new ArrayList<>();
        for (BigInteger[] range : ranges) {
            boolean v6 = range[0].compareTo(V6_BASE) >= 0;
            int bits = v6 ? 128 : 32;
            BigInteger first = v6 ? range[0].subtract(V6_BASE) : range[0];
            BigInteger last = v6 ? range[1].subtract(V6_BASE) : range[1];
            while (first.compareTo(last) <= 0) {
                // The largest block that starts at first and does not run past last.
                int size = first.signum() == 0 ? bits : first.getLowestSetBit();
                while (first.add(BigInteger.ONE.shiftLeft(size)).subtract(BigInteger.ONE).compareTo(last) > 0) {
                    size--;
                }
                routes.add(new CidrEntry(toAddress(first, bits / 8), bits - size));
                first = first.add(BigInteger.ONE.shiftLeft(size));
            }
        }
        return routes;
    }

    public int size() {
        return ranges.size();
    }

    private void addRange(BigInteger first, BigInteger last) {
        List<BigInteger[]> merged = new ArrayList<>();
        int at = 0;
        for (BigInteger[] range : ranges) {
            // This range ends more than one below the new one, so it stays before it; at is where
            // the new range goes.
            if (range[1].add(BigInteger.ONE).compareTo(first) < 0) {
                merged.add(range);
                at = merged.size();
            } else if (last.add(BigInteger.ONE).compareTo(range[0]) < 0) {
                merged.add(range);
            } else {
                // Overlapping or touching ranges are folded in, which keeps the list disjoint and
                // non-adjacent.
                first = first.min(range[0]);
                last = last.max(range[1]);
            }
        }
        // Inserting after the last range that lies below keeps the list sorted.
        merged.add(at, new BigInteger[]{first, last});
        ranges.clear();
        ranges.addAll(merged);
    }

    private static InetAddress toAddress(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] bytes = new byte[length];
        int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, bytes, length - n, n);
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // The length is always 4 or 16, which getByAddress accepts.
            throw new IllegalArgumentException(e);
        }
    }
}
