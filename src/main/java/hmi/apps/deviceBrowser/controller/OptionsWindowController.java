/*
 * Holds the controls of the options dialog and maps them to plain values: two check boxes for
 * booleans and a pair of radio buttons for the preferred address. The radio-button pane is shown
 * only when the company defaults enable IPv6 support. OK only hides the stage, and the caller
 * reads the values back through the getters.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;

/**
 * Options: minimize the main window when a GUI opens, show the discovery tab, the preferred address
 */
public class OptionsWindowController implements Initializable {

    public enum PreferedAddress {
        IPv4, IPv6
    }

    private Stage stage;
    @FXML
    private CheckBox minimizeCheckBox;
    @FXML
    private CheckBox discoveryTabCheckBox;
    @FXML
    private Node preferedAddressPane;
    @FXML
    private RadioButton ipv4RadioButton;
    @FXML
    private RadioButton ipv6RadioButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // false is passed as the fallback for the IPv6 support key.
        preferedAddressPane.setVisible(AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_IP_V6_SUPPORT", false));
    }

    void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void onOk(ActionEvent event) {
        // Hides rather than closes, so setStage must have been called first, and the controls keep
        // their values for the getters.
        stage.hide();
    }

    public boolean isMinimize() {
        return minimizeCheckBox.isSelected();
    }

    public void setMinimize(boolean minimize) {
        minimizeCheckBox.setSelected(minimize);
    }

    public boolean isDiscoveryTabVisible() {
        return discoveryTabCheckBox.isSelected();
    }

    public void setDiscoveryTabVisible(boolean discoveryTabVisible) {
        discoveryTabCheckBox.setSelected(discoveryTabVisible);
    }

    public PreferedAddress getPreferedAddress() {
        // Anything other than IPv6 being selected, including no selection at all, counts as IPv4.
        return ipv6RadioButton.isSelected() ? PreferedAddress.IPv6 : PreferedAddress.IPv4;
    }

    public void setPreferedAddress(PreferedAddress preferedAddress) {
        (preferedAddress == PreferedAddress.IPv6 ? ipv6RadioButton : ipv4RadioButton).setSelected(true);
    }
}
