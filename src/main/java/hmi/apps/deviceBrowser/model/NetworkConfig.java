/*
 * Keeps the device list in memory, reads it from XML (the bundled sample or a file), merges in a
 * properties list, and writes the list back as XML. Changes made through addDevice, removeDevice
 * and sortDevices notify the registered listeners. Adding and removing also set the modified flag,
 * which loading and storing clear. Loading appends to the current list instead of replacing it, so
 * each load adds its entries again. Neither list is synchronized.
 */
package hmi.apps.deviceBrowser.model;

import hmi.apps.deviceBrowser.NetworkConfigListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The device list. It is stored as XML: a networkConfig element with a device element per device, whose attributes
 * are address, productName, imageFileName and calls. A HiView 1.0 configuration (a properties file with the keys
 * device.N.address and device.N.product, N counting from 1) can be imported.
 */
public class NetworkConfig {

    public enum ConfigType {
        XML, PROPERTIES
    }

    /** picture of devices whose list does not name one */
    public static final String DEFAULT_IMAGE_FILE_NAME = "device.png";

    /**
     * The order here is the display order, and sortDevices reorders it in place.
     */
    private final List<DeviceInfo> deviceList = new ArrayList<>();
    private final List<NetworkConfigListener> listeners = new ArrayList<>();
    /**
     * True after an add or a remove since the last load or store; sorting leaves it unchanged.
     */
    private boolean modified;

    /**
     * Loads the sample configuration which ships with the program
     */
    public void init() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/sampleConfig.xml")) {
            load(in);
        }
    }

    public ConfigType checkConfigType(String path) throws IOException {
        String content = Files.readString(Path.of(path), StandardCharsets.ISO_8859_1).trim();
        // Only the first non-blank character decides: a file starting with < is XML, and anything
        // else, e.g. device.1.address=..., is PROPERTIES.
        return content.startsWith("<") ? ConfigType.XML : ConfigType.PROPERTIES;
    }

    public void loadNetworkConfig(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            load(in);
        }
    }

    private void load(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            Document doc = factory.newDocumentBuilder().parse(in);
            // Device elements are found at any depth, and the name of the root element is not
            // checked.
            NodeList devices = doc.getElementsByTagName("device");
            for (int i = 0; i < devices.getLength(); i++) {
                Element e = (Element) devices.item(i);
                // A missing attribute reads as an empty string, so a device without calls makes
                // parseInt throw and the load fails as an IOException, keeping the devices read
                // before it. Devices are appended without addDevice's duplicate check and without
                // notifying listeners.
                deviceList.add(new DeviceInfo(e.getAttribute("address"), e.getAttribute("productName"),
                        e.getAttribute("imageFileName"), Integer.parseInt(e.getAttribute("calls"))));
            }
        } catch (ParserConfigurationException | SAXException | NumberFormatException ex) {
            throw new IOException(ex);
        }
        // Reached only when the whole document was parsed.
        modified = false;
    }

    public void importPropertyConfig(String path) throws IOException {
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.ISO_8859_1)) {
            p.load(in);
        }
        // Numbering must start at 1 and have no gaps: the loop stops at the first missing address,
        // so device.1 and device.3 without device.2 import only the first.
        for (int i = 1; p.getProperty("device." + i + ".address") != null; i++) {
            String address = p.getProperty("device." + i + ".address").trim();
            // Going through addDevice skips addresses that are already listed and fires one change
            // per added device; a missing product becomes an empty name.
            addDevice(new DeviceInfo(address.contains("://") ? address : "http://" + address,
                    p.getProperty("device." + i + ".product", ""), DEFAULT_IMAGE_FILE_NAME, 0));
        }
    }

    public void storeNetworkConfig(String path) throws IOException {
        try {
            // The document is rebuilt from the in-memory list on each store, with only the four
            // stored attributes per device.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("networkConfig");
            doc.appendChild(root);
            for (DeviceInfo d : deviceList) {
                Element e = doc.createElement("device");
                e.setAttribute("address", d.getAddress());
                e.setAttribute("productName", d.productNameProperty().get());
                e.setAttribute("imageFileName", d.imageFileNameProperty().get());
                e.setAttribute("calls", Integer.toString(d.callsProperty().get()));
                root.appendChild(e);
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // Writes to the given path, replacing any existing file.
            t.transform(new DOMSource(doc), new StreamResult(new File(path)));
        } catch (ParserConfigurationException | TransformerException ex) {
            throw new IOException(ex);
        }
        // Cleared only after the transform succeeded.
        modified = false;
    }

    public List<DeviceInfo> getDeviceList() {
        // Read-only view that reflects later changes; edits must go through addDevice and
        // removeDevice so that listeners are told.
        return Collections.unmodifiableList(deviceList);
    }

    /**
     * Adds a device whose address is not listed yet
     */
    public void addDevice(DeviceInfo device) {
        if (deviceList.stream().noneMatch(d -> d.getAddress().equals(device.getAddress()))) {
            deviceList.add(device);
            modified = true;
            fireConfigChanged();
        }
    }

    public void removeDevice(DeviceInfo device) {
        // DeviceInfo does not override equals, so only the same instance is removed.
        if (deviceList.remove(device)) {
            modified = true;
            fireConfigChanged();
        }
    }

    /**
     * Sorts the devices, the most often opened first
     */
    public void sortDevices() {
        // Stable sort in descending order of open count, so devices with equal counts keep their
        // order, e.g. counts 2, 5, 2 become 5, 2, 2.
        deviceList.sort(Comparator.comparingInt((DeviceInfo d) -> d.callsProperty().get()).reversed());
        fireConfigChanged();
    }

    public void addListener(NetworkConfigListener listener) {
        listeners.add(listener);
    }

    public boolean isModified() {
        return modified;
    }

    private void fireConfigChanged() {
        // Iterates over a copy so that a listener can register another listener during the
        // callback.
        new ArrayList<>(listeners).forEach(NetworkConfigListener::configChanged);
    }
}
