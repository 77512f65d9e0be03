/*
 * Replacement of the maker's HiDiscovery library (hmi.network.hidiscovery.v2): the parameters of
 * one device, as its answer carries them or as a set request sends them. On the wire a device is
 * text, one "key=value" line per parameter (keys: see the getters).
 */
package hmi.network.hidiscovery.v2;

import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.types.MacAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class HiDiscoveryDevice {

    public static final int IPADDR_TYPE_IPV4 = 1;
    public static final int PROTOCOL_NONE = 1;

    final Map<String, String> values = new LinkedHashMap<>();

    static HiDiscoveryDevice parse(String text) {
        HiDiscoveryDevice d = new HiDiscoveryDevice();
        for (String line : text.split("\n")) {
            int i = line.indexOf('=');
            if (i > 0) {
                d.values.put(line.substring(0, i), line.substring(i + 1));
            }
        }
        return d;
    }

    String encode() {
        StringBuilder b = new StringBuilder();
        values.forEach((k, v) -> b.append(k).append('=').append(v).append('\n'));
        return b.toString();
    }

    /**
     * @return <code>true</code> if the answer lacks a parameter or holds one that cannot be read
     */
    public boolean checkError() {
        try {
            getMacAddress();
            getIpAddressPrefixLength();
            getIntfType();
            return getUuid() == null || getIpAddress() == null || getGwIpAddress() == null || getDescription() == null || getSoftwareVersion() == null || getSysName() == null;
        } catch (RuntimeException | UnknownHostException ex) {
            return true;
        }
    }

    private OctetString string(String key) {
        String v = values.get(key);
        return v == null ? null : OctetString.valueOf(v);
    }

    private OctetString address(String key) throws UnknownHostException {
        String v = values.get(key);
        return v == null ? null : new OctetString(InetAddress.getByName(v).getAddress());
    }

    private void setAddress(String key, OctetString address) {
        try {
            values.put(key, InetAddress.getByAddress(address.getBytes()).getHostAddress());
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public MacAddress getMacAddress() {
        return new MacAddress(values.get("mac"));
    }

    public OctetString getUuid() {
        String v = values.get("uuid");
        return v == null ? null : new OctetString(HexFormat.of().parseHex(v));
    }

    public void setUuid(OctetString uuid) {
        values.put("uuid", HexFormat.of().formatHex(uuid.getBytes()));
    }

    public OctetString getIpAddress() throws UnknownHostException {
        return address("ip");
    }

    public void setIpAddressType(int type) {
        values.put("ipType", Integer.toString(type));
    }

    public void setIpAddress(OctetString address) {
        setAddress("ip", address);
    }

    public OctetString getIpv6LinkLocalAddress() throws UnknownHostException {
        return address("ipv6");
    }

    public Gauge getIpAddressPrefixLength() {
        return Gauge.valueOf(Integer.parseInt(values.get("prefix")));
    }

    public void setIpAddressPrefixLength(Gauge prefixLength) {
        values.put("prefix", Long.toString(prefixLength.longValue()));
    }

    public OctetString getGwIpAddress() throws UnknownHostException {
        return address("gw");
    }

    public void setGwIpAddressType(int type) {
        values.put("gwType", Integer.toString(type));
    }

    public void setGwIpAddress(OctetString address) {
        setAddress("gw", address);
    }

    public void setNetworkConfigurationProtocol(int protocol) {
        values.put("protocol", Integer.toString(protocol));
    }

    public OctetString getSoftwareVersion() {
        return string("version");
    }

    public OctetString getDescription() {
        return string("product");
    }

    public OctetString getSysName() {
        return string("name");
    }

    public void setSysName(OctetString sysName) {
        values.put("name", sysName.toDisplayString());
    }

    /**
     * @return 1 loopback, 2 router, 3 management interface
     */
    public Integer32 getIntfType() {
        return new Integer32(Integer.parseInt(values.get("intf")));
    }

    public boolean isRwMode() {
        return Boolean.parseBoolean(values.get("rw"));
    }

    public boolean isBlinking() {
        return Boolean.parseBoolean(values.get("blink"));
    }

    public Boolean isFPC() {
        String v = values.get("fpc");
        return v == null ? null : Boolean.valueOf(v);
    }
}
