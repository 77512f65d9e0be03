/*
 * Lets the caller attach the actions of the Agree and Disagree buttons that FXML injects.
 */
package hmi.apps.deviceBrowser.controller;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

/**
 * License agreement: the license text with Agree and Disagree
 */
public class LicenseAgreementPaneController {

    @FXML
    private Button agreeButton;
    @FXML
    private Button disagreeButton;

    public void addAgreeAction(EventHandler<ActionEvent> handler) {
        // setOnAction replaces any earlier handler, so only the last handler given runs.
        agreeButton.setOnAction(handler);
    }

    public void addDisAgreeAction(EventHandler<ActionEvent> handler) {
        disagreeButton.setOnAction(handler);
    }
}
