/*
 * Passes setup calls on to two child controllers, a table view and a grid view of the same device
 * list, and switches which of them is visible. The children are linked back to this controller in
 * initialize. The remaining setters, called afterwards, pass the same network configuration,
 * launcher, start utilities and window listener to both views. As a listener of the network
 * configuration, it reloads both views when the device list changes.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.NetworkConfigListener;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.StartUtilities;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.stage.Stage;

/**
 * The devices tab: the device list as table or as tiles, under a load panel. It follows the changes of the
 * network configuration.
 */
public class SelectionPaneController implements Initializable, NetworkConfigListener {

    @FXML
    private Node table;
    @FXML
    private SelectionPaneCenterTableController tableController;
    @FXML
    private Node grid;
    @FXML
    private SelectionPaneCenterGridController gridController;
    @FXML
    private LoadPanel loadPanel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The injected child controllers exist once initialize runs, so the back links are set
        // here rather than in a setter.
        tableController.setParent(this);
        gridController.setParent(this);
    }

    public void setMainStage(Stage mainStage) {
        tableController.setMainStage(mainStage);
        gridController.setMainStage(mainStage);
    }

    public void setNetworkConfig(NetworkConfig networkConfig) {
        // Registers this controller so that each change of the device list reloads both views.
        networkConfig.addListener(this);
        tableController.setNetworkConfig(networkConfig);
        gridController.setNetworkConfig(networkConfig);
    }

    public void setAppletLauncherManager(AppletLauncherManager appletLauncherManager) {
        tableController.setAppletLauncherManager(appletLauncherManager);
        gridController.setAppletLauncherManager(appletLauncherManager);
    }

    public void setStartUtilities(StartUtilities startUtilities) {
        tableController.setStartUtilities(startUtilities);
        gridController.setStartUtilities(startUtilities);
    }

    public void addWindowListener(WindowListener windowListener) {
        tableController.addWindowListener(windowListener);
        gridController.addWindowListener(windowListener);
    }

    public void addHasSelectionListener(ChangeListener<Boolean> hasSelectionListener) {
        // Only the table reports selection changes; the grid gets no selection listener.
        tableController.addHasSelectionListener(hasSelectionListener);
    }

    public void reload() {
        tableController.reload();
        gridController.reload();
    }

    public void showTableView(boolean tableView) {
        // Exactly one of the two views is visible at a time.
        table.setVisible(tableView);
        grid.setVisible(!tableView);
    }

    public boolean hasSelectedDevices() {
        // Selection counts only while the table is shown, so a selection in a hidden table does
        // not enable actions such as delete.
        return table.isVisible() && tableController.hasSelectedDevices();
    }

    public void deleteSelectedDevices() {
        tableController.deleteSelectedDevices();
    }

    public LoadPanel getLoadPanel() {
        return loadPanel;
    }

    /**
     * Reloads the views after the running change of the device list
     */
    @Override
    public void configChanged() {
        // The configuration may fire from any thread, so the reload is posted to the FX thread; a
        // call made on the FX thread is deferred as well.
        Platform.runLater(this::reload);
    }
}
