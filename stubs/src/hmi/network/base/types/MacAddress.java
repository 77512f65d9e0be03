/*
 * Replacement of the maker's network library (hmi.network): a MAC address, written with ':' or '-'
 * between its six bytes.
 */
package hmi.network.base.types;

public class MacAddress {

    private final long value;

    public MacAddress(String address) {
        String[] parts = address.trim().split("[:-]");
        if (parts.length != 6) {
            throw new IllegalArgumentException("Not a MAC address: " + address);
        }
        long v = 0;
        for (String part : parts) {
            v = (v << 8) | Integer.parseInt(part, 16);
        }
        value = v;
    }

    public static MacAddress create(String address) {
        return new MacAddress(address);
    }

    public String toFormattedString() {
        StringBuilder b = new StringBuilder();
        for (int shift = 40; shift >= 0; shift -= 8) {
            b.append(String.format("%02X", (value >> shift) & 0xff)).append(shift > 0 ? ":" : "");
        }
        return b.toString();
    }

    public long toLong() {
        return value;
    }
}
