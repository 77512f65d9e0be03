/*
 * Replacement of the maker's HiDiscovery library (hmi.network.hidiscovery.v2): its exception.
 */
package hmi.network.hidiscovery.v2;

public class HiDiscoveryV2Exception extends Exception {

    public HiDiscoveryV2Exception(String message) {
        super(message);
    }
}
