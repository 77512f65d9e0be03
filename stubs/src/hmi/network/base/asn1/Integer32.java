/*
 * Replacement of the maker's network library (hmi.network): an ASN.1 INTEGER.
 */
package hmi.network.base.asn1;

public class Integer32 {

    private final int value;

    public Integer32(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
