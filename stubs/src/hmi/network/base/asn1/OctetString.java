/*
 * Replacement of the maker's network library (hmi.network): an ASN.1 OCTET STRING.
 */
package hmi.network.base.asn1;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class OctetString {

    private final byte[] value;

    public OctetString(byte[] value) {
        this.value = value.clone();
    }

    public static OctetString valueOf(String value) {
        return new OctetString(value.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getBytes() {
        return value.clone();
    }

    public String toDisplayString() {
        return new String(value, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OctetString && Arrays.equals(value, ((OctetString) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
