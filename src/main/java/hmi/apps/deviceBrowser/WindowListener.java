package hmi.apps.deviceBrowser;

import hmi.apps.deviceBrowser.model.DeviceInfo;

import java.net.URL;

/**
 * Listener of the device GUI windows which the AppletLauncherManager opens. It is called on the FX thread.
 */
public interface WindowListener {

    /**
     * A device whose GUI is opened shall be added to the device list
     *
     * @param device
     *            device
     */
    void addDevice(DeviceInfo device);

    /**
     * The GUI window of the device is opened
     *
     * @param address
     *            URL of the device
     */
    void opened(URL address);

    /**
     * The GUI window of the device is closed
     *
     * @param address
     *            URL of the device
     */
    void closed(URL address);
}
