/*
 * Exposes the text of three FXML fields, the ping, telnet and SSH command lines, through getters
 * and setters. The OK and cancel buttons are package-visible so that code in this package can
 * attach their handlers.
 */
package hmi.apps.deviceBrowser.controller;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

/**
 * External applications: the commands of ping, telnet and SSH
 */
public class ExternalApplicationPaneController {

    @FXML
    Button okButton;
    @FXML
    Button cancelButton;
    @FXML
    private TextField pingField;
    @FXML
    private TextField telnetField;
    @FXML
    private TextField sshField;

    /**
     * Returns the field text exactly as typed, with no trimming or checks.
     */
    public String getPingCmd() {
        return pingField.getText();
    }

    public void setPingCmd(String pingCmd) {
        pingField.setText(pingCmd);
    }

    public String getTelnetCmd() {
        return telnetField.getText();
    }

    public void setTelnetCmd(String telnetCmd) {
        telnetField.setText(telnetCmd);
    }

    public String getSSHCmd() {
        return sshField.getText();
    }

    public void setSSHCmd(String sshCmd) {
        sshField.setText(sshCmd);
    }
}
