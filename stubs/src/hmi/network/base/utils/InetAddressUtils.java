/*
 * Replacement of the maker's network library (hmi.network): IPv4 address and netmask helpers.
 */
package hmi.network.base.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetAddressUtils {

    private InetAddressUtils() {
    }

    public static InetAddress getNetmaskFromSuffix(int suffix) throws UnknownHostException {
        long mask = suffix == 0 ? 0 : (0xffffffffL << (32 - suffix)) & 0xffffffffL;
        return InetAddress.getByAddress(new byte[]{(byte) (mask >> 24), (byte) (mask >> 16), (byte) (mask >> 8), (byte) mask});
    }

    /**
     * @throws IllegalArgumentException for a mask whose ones are not contiguous
     */
    public static int getSuffixFromNetmask(InetAddress netmask) {
        long mask = getLong(netmask);
        int suffix = Long.bitCount(mask);
        if (netmask.getAddress().length != 4 || mask != ((0xffffffffL << (32 - suffix)) & 0xffffffffL)) {
            throw new IllegalArgumentException("Not a netmask: " + netmask.getHostAddress());
        }
        return suffix;
    }

    /**
     * @return <code>true</code> for an IPv4 address in dotted decimal notation
     */
    public static boolean isValidHostAddress(String address) {
        return address != null && address.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    public static long getLong(InetAddress address) {
        long v = 0;
        for (byte b : address.getAddress()) {
            v = (v << 8) | (b & 0xff);
        }
        return v;
    }
}
