/*
 * Controls the dialog that sets a new password on a list of devices. The bindings in initialize
 * keep the masked and unmasked password fields in sync and enable OK only for valid input. onOk
 * closes the dialog and calls Utils.changePassword for each device whose fpc flag is set, using a
 * configured default admin password as the old one. Devices that report failure are named in an
 * error alert; otherwise an information alert is shown. setStage, setLoadPanel and setEntries must
 * be called before OK is pressed.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;
import hmi.apps.deviceBrowser.utils.Utils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.network.base.callback.AsyncCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ChangePasswordPaneController implements Initializable {

    private Stage stage;
    private LoadPanel loadPanel;
    private List<ScanPaneController.Device> selectedDevices;
    @FXML
    private Button okButton;
    @FXML
    private PasswordField newPasswordField;
    @FXML
    private TextField newPasswordFieldUnmasked;
    @FXML
    private PasswordField confirmPasswordField;
    @FXML
    private CheckBox showPasswordCheckBox;
    @FXML
    private Label confirmPasswordLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        confirmPasswordField.disableProperty().bind(newPasswordField.textProperty().isEmpty());
        // True while the checkbox is NOT selected, which means the masked fields are in use.
        BooleanBinding showPasswordBinding = Bindings.not(showPasswordCheckBox.selectedProperty());
        confirmPasswordField.visibleProperty().bind(showPasswordBinding);
        confirmPasswordLabel.visibleProperty().bind(showPasswordBinding);
        newPasswordField.visibleProperty().bind(showPasswordBinding);
        // Exactly one of the two new-password fields is visible at a time.
        newPasswordFieldUnmasked.visibleProperty().bind(Bindings.not(showPasswordBinding));

        // The binding is two-way, so text typed in either field is the value read by getText() in
        // onOk.
        newPasswordFieldUnmasked.textProperty().bindBidirectional(newPasswordField.textProperty());

        // A mismatch only counts while masked. For example, with new "abc", confirm "" and the box
        // unchecked, OK is disabled. Checking the box hides the confirm field and enables OK.
        final BooleanBinding passwordFieldBinding = Bindings.not(newPasswordField.textProperty().isEqualTo(confirmPasswordField.textProperty())).and(showPasswordBinding);
        okButton.disableProperty().bind(passwordFieldBinding.or(newPasswordField.textProperty().isEmpty()));
    }

    void setStage(Stage changePasswordStage) {
        this.stage = changePasswordStage;
    }

    void setLoadPanel(LoadPanel loadPanel) {
        this.loadPanel = loadPanel;
    }

    void setEntries(List<ScanPaneController.Device> selectedDevices) {
        this.selectedDevices = selectedDevices;
    }

    void focus() {
        newPasswordField.requestFocus();
    }

    @FXML
    private void onOk(ActionEvent event) {
        List<ScanPaneController.Device> failedDevices = new ArrayList<>();
        // The load panel is started before the dialog closes, so the overlay is already showing
        // while the requests run.
        loadPanel.start();
        stage.close();

        // Only devices whose fpc property is true get a request; forEachOrdered keeps the list
        // order.
        selectedDevices.stream().filter((device) -> (device.fpcProperty().getValue())).forEachOrdered((device) -> {
            // The configured default admin password, with a fallback, is sent as the current
            // password.
            Utils.changePassword(device, AbstractCompanyDefaults.getString("GLOBAL_ADMIN_DEFAULT_LOGIN_PASSWORD", "<admin-password>"), newPasswordField.getText(), new AsyncCallback() {

                @Override
                public void onFailure(Exception e) {
                    // Collects the device so its sysName can be listed in the error alert.
                    failedDevices.add(device);
                }

                @Override
                public void onSuccess(Object t) {
                    // Clears the flag, so a later run with the same list skips this device.
                    device.fpcProperty().setValue(Boolean.FALSE);
                }
            });
        });
        // The panel fades out and the fields are cleared before the alert is shown.
        loadPanel.stop();
        resetInput();
        if (!failedDevices.isEmpty()) {
            // Joins the failed sysNames with commas and no spaces, e.g. "sw1,sw2".
            StringBuilder b = new StringBuilder();
            Iterator<ScanPaneController.Device> it = failedDevices.iterator();
            while (it.hasNext()) {
                b.append(it.next().getSysName().get());
                if (it.hasNext()) {
                    b.append(",");
                }
            }
            AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"), LocalizationUtils.getFormattedString("errorText.passwordChangeFailed", b.toString()));
        } else {
            AlertUtils.showAlert(Alert.AlertType.INFORMATION, LocalizationUtils.getString("global.string.information"), LocalizationUtils.getString("pwChange.successful.text"));
        }
    }

    /**
     * Unchecking the box also switches the dialog back to the masked fields for the next time it
     * opens.
     */
    private void resetInput() {
        newPasswordField.clear();
        newPasswordFieldUnmasked.clear();
        confirmPasswordField.clear();
        showPasswordCheckBox.selectedProperty().setValue(Boolean.FALSE);
    }

    @FXML
    private void onCancel(ActionEvent event) {
        resetInput();
        stage.close();
    }
}
