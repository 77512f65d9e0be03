/*
 * Replacement of the maker's HiDiscovery library (hmi.network.hidiscovery.v2): a network interface
 * with the address on which it is scanned.
 */
package hmi.network.hidiscovery.v2;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public class CaptureDevice {

    private final NetworkInterface networkInterface;
    private final InetAddress address;
    private final short prefixLength;

    public CaptureDevice(NetworkInterface networkInterface, InetAddress address, short prefixLength) {
        this.networkInterface = networkInterface;
        this.address = address;
        this.prefixLength = prefixLength;
    }

    public NetworkInterface getNetworkInterface() {
        return networkInterface;
    }

    /**
     * The reverse of toString; an interface that this machine does not have gives a device whose interface is null.
     */
    public static CaptureDevice parseString(String string) {
        String[] parts = string.split("[ /]");
        NetworkInterface ni;
        try {
            ni = NetworkInterface.getByName(parts[0]);
        } catch (SocketException ex) {
            ni = null;
        }
        try {
            return new CaptureDevice(ni, InetAddress.getByName(parts[1]), Short.parseShort(parts[2]));
        } catch (UnknownHostException | RuntimeException ex) {
            return new CaptureDevice(null, null, (short) 0);
        }
    }

    @Override
    public String toString() {
        return (networkInterface == null ? "-" : networkInterface.getName()) + " "
                + (address == null ? "-" : address.getHostAddress()) + "/" + prefixLength;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CaptureDevice && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
