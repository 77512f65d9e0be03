/*
 * Replacement of the maker's network library (hmi.network): an SNMP Gauge32.
 */
package hmi.network.base.asn1;

public class Gauge {

    private final long value;

    private Gauge(long value) {
        this.value = value;
    }

    public static Gauge valueOf(int value) {
        return new Gauge(value);
    }

    public long longValue() {
        return value;
    }
}
