/*
 * Drives the dialog that edits one discovered device's IPv4 address, netmask, gateway and name
 * over HiDiscovery. setEntry copies the device's values into the fields and keeps its uuid. onOk
 * validates the input, closes the dialog, shows the load panel and sends a request through
 * service.set that carries only the changed values. When that future completes, the FX thread
 * hides the panel and shows the result; on success the new values are also written back to the
 * device model. The optional future from finish() is completed after that. setStage, setEntry,
 * setNetworkService and setLoadPanel must all be called before OK is pressed.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.types.MacAddress;
import hmi.network.base.utils.InetAddressUtils;
import hmi.network.hidiscovery.v2.HiDiscoveryDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryService;
import hmi.network.hidiscovery.v2.HiDiscoveryV2Exception;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ConfigurationPaneController implements Initializable {

    private final static Logger LOGGER = Logger.getLogger("HiDiscoveryV2");
    private Stage stage;
    @FXML
    private TextField macAddressField;
    @FXML
    private TextField ipv6AddressField;
    @FXML
    private TextField nameField;
    @FXML
    private TextField ipAddressField;
    /**
     * The device's uuid from setEntry; it is put in every set request to address the target
     * device.
     */
    private OctetString uuid;
    @FXML
    private TextField netmaskField;
    @FXML
    private TextField gatewayField;
    private HiDiscoveryService service;
    private LoadPanel loadPanel;
    private ScanPaneController.Device selectedDevice;
    /**
     * Stays null until finish() is called; onOk completes it only if it is non-null.
     */
    private CompletableFuture<Void> finished;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The IPv6 field is shown only when the configuration flag is set, and is hidden by
        // default.
        ipv6AddressField.setVisible(AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_IP_V6_SUPPORT", false));
    }

    @FXML
    private void onOk(ActionEvent event) throws HiDiscoveryV2Exception {
        try {
            if (validateParameter()) {
                stage.close();
                loadPanel.start();
                CompletableFuture<Boolean> setter = service.set(buildHidiscoveryDevice());
                // thenAccept can run on whichever thread completes the future, so the UI work is
                // posted to the FX thread.
                setter.thenAccept(success -> {
                    Platform.runLater(() -> {
                        try {
                            loadPanel.stop();
                            // A false result gets an information alert rather than an error alert,
                            // and the device model is left unchanged.
                            if (!success) {

                                AlertUtils.showAlert(Alert.AlertType.INFORMATION,
                                        LocalizationUtils.getString("global.string.information"),
                                        LocalizationUtils.getString("parameter.changed.unknown"));

                            } else {

                                AlertUtils.showAlert(Alert.AlertType.INFORMATION,
                                        LocalizationUtils.getString("global.string.information"),
                                        LocalizationUtils.getString("parameter.changed.success"));

                                // The model is updated from the field texts, which still hold what
                                // was sent.
                                selectedDevice.setIpAddress(ipAddressField.getText());
                                selectedDevice.setGatewayAddress(gatewayField.getText());
                                selectedDevice.setSubnet(netmaskField.getText());
                                selectedDevice.setSysName(nameField.getText());
                            }
                        } finally {
                            // Runs in finally, so waiters are released after a false result or an
                            // exception in the alert code.
                            if (finished != null) {
                                finished.complete(null);
                            }
                        }
                    });
                });

                // Registered after the request starts; cancel from the load panel cancels the
                // future. A cancelled future skips the thenAccept action, so no alert is shown and
                // finished is not completed.
                loadPanel.setListener(() -> {
                    setter.cancel(true);
                });
            } else {

                AlertUtils.showAlert(Alert.AlertType.ERROR,
                        LocalizationUtils.getString("global.string.error"),
                        LocalizationUtils.getFormattedString("errorText.invalidParamter"));
            }
        } catch (UnknownHostException e) {
            // ignored
        }
    }

    /**
     * Valid only if the IP, gateway and netmask are all valid host addresses and
     * getSuffixFromNetmask accepts the netmask. The name and IPv6 fields are not checked.
     */
    private boolean validateParameter() {
        boolean valid = InetAddressUtils.isValidHostAddress(ipAddressField.getText())
                && InetAddressUtils.isValidHostAddress(gatewayField.getText())
                && InetAddressUtils.isValidHostAddress(netmaskField.getText());
        if (valid) {
            try {
                InetAddressUtils.getSuffixFromNetmask(InetAddress.getByName(netmaskField.getText()));
            } catch (IllegalArgumentException | UnknownHostException e) {
                valid = false; //Not used/support this kind of address
            }
        }
        return valid;
    }

    /**
     * Sets only the values whose field text differs from the model's text. For example, a rename
     * alone sends just the uuid and sysName and leaves the configuration protocol untouched.
     */
    private HiDiscoveryDevice buildHidiscoveryDevice() throws HiDiscoveryV2Exception, UnknownHostException {
        final HiDiscoveryDevice d = new HiDiscoveryDevice();
        d.setUuid(uuid);
        boolean addressParameterChanged = false;
        if (!selectedDevice.getIpAddress().getValue().equals(ipAddressField.getText())) {
            d.setIpAddressType(HiDiscoveryDevice.IPADDR_TYPE_IPV4);
            d.setIpAddress(convertToOctetStringAddress(ipAddressField.getText()));
            addressParameterChanged = true;
        }
        if (!selectedDevice.getGatewayAddress().getValue().equals(gatewayField.getText())) {
            d.setGwIpAddressType(HiDiscoveryDevice.IPADDR_TYPE_IPV4);
            d.setGwIpAddress(convertToOctetStringAddress(gatewayField.getText()));
            addressParameterChanged = true;
        }
        if (!selectedDevice.getSubnet().getValue().equals(netmaskField.getText())) {
            d.setIpAddressPrefixLength(Gauge.valueOf(InetAddressUtils.getSuffixFromNetmask(InetAddress.getByName(netmaskField.getText()))));
            addressParameterChanged = true;
        }
        // If any of IP, gateway or netmask changes, the protocol is set to none along with them.
        if (addressParameterChanged) {
            d.setNetworkConfigurationProtocol(HiDiscoveryDevice.PROTOCOL_NONE);
        }
        if (!selectedDevice.getSysName().getValue().equals(nameField.getText())) {
            d.setSysName(OctetString.valueOf(nameField.getText()));
        }
        return d;
    }

    private static OctetString convertToOctetStringAddress(String address) throws UnknownHostException {
        // getAddress returns the raw address bytes, 4 of them for an IPv4 literal.
        return new OctetString(InetAddress.getByName(address).getAddress());
    }

    @FXML
    private void onCancel(ActionEvent event) {
        stage.close();
    }

    void setStage(Stage stage) {
        this.stage = stage;
    }

    void setEntry(ScanPaneController.Device selectedDevice) {
        this.selectedDevice = selectedDevice;
        // The stored MAC value is shown through MacAddress's formatted form.
        macAddressField.setText(new MacAddress(selectedDevice.getMacAddress().get()).toFormattedString());
        nameField.setText(selectedDevice.getSysName().get());
        ipAddressField.setText(selectedDevice.getIpAddress().get());
        netmaskField.setText(selectedDevice.getSubnet().get());
        gatewayField.setText(selectedDevice.getGatewayAddress().get());
        ipv6AddressField.setText(selectedDevice.getIPv6Address().get());
        uuid = selectedDevice.getUuid();
    }

    void setNetworkService(HiDiscoveryService service) {
        this.service = service;
    }

    void setLoadPanel(LoadPanel loadPanel) {
        this.loadPanel = loadPanel;
    }

    /**
     * Each call replaces the future, so only the latest one is completed by onOk.
     */
    CompletableFuture<Void> finish() {
        finished = new CompletableFuture<>();
        return finished;
    }
}
