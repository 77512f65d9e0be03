/*
 * Holds one device. The address is a fixed string, while the product name, picture file, open
 * count and open flag are JavaFX properties that views can bind to. open always starts false, and
 * NetworkConfig saves the other four values but not this one.
 */
package hmi.apps.deviceBrowser.model;

import java.net.MalformedURLException;
import java.net.URL;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A device of the device list: its address (a URL), product name, picture file name, how often its GUI was opened
 * and whether it is open now.
 */
public class DeviceInfo {

    /**
     * Identity of the device: NetworkConfig compares this string when deciding whether a device is
     * already listed.
     */
    private final String address;
    private final StringProperty productName;
    private final StringProperty imageFileName;
    private final IntegerProperty calls;
    private final BooleanProperty open = new SimpleBooleanProperty(false);

    public DeviceInfo(String address, String productName, String imageFileName, int calls) {
        this.address = address;
        this.productName = new SimpleStringProperty(productName);
        this.imageFileName = new SimpleStringProperty(imageFileName);
        this.calls = new SimpleIntegerProperty(calls);
    }

    public String getAddress() {
        return address;
    }

    public URL getURL() throws MalformedURLException {
        // Parsed anew on each call; an address without a scheme throws MalformedURLException.
        return new URL(address);
    }

    public StringProperty productNameProperty() {
        return productName;
    }

    public StringProperty imageFileNameProperty() {
        return imageFileName;
    }

    public IntegerProperty callsProperty() {
        return calls;
    }

    public BooleanProperty openProperty() {
        return open;
    }
}
