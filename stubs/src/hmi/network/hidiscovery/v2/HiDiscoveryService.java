/*
 * Replacement of the maker's HiDiscovery library (hmi.network.hidiscovery.v2): what a HiDiscovery
 * client does with the devices of a network.
 */
package hmi.network.hidiscovery.v2;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface HiDiscoveryService {

    /**
     * Gathers the answers of all devices until the timeout (the service's own, unless one is given).
     */
    CompletableFuture<Collection<HiDiscoveryDevice>> scan(Optional<Integer> timeoutMs);

    /**
     * Switches the blinking of a device (found by its UUID) on or off; completes with false when it does not answer.
     */
    CompletableFuture<Boolean> blink(HiDiscoveryDevice device, boolean on);

    /**
     * Sends the parameters set on the device (found by its UUID); completes with false when it does not answer.
     */
    CompletableFuture<Boolean> set(HiDiscoveryDevice device);
}
