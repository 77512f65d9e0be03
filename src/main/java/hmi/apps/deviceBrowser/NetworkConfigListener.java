package hmi.apps.deviceBrowser;

/**
 * Listener of the changes of a network configuration
 */
public interface NetworkConfigListener {

    /**
     * The device list of the network configuration has changed
     */
    void configChanged();
}
