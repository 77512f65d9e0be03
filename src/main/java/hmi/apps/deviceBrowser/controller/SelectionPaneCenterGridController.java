/*
 * Fills a grid with one button per device in networkConfig's device list, three to a row. Each
 * button opens its device through appletLauncherManager when pressed. Each button also has a
 * delete icon that removes the device from the config and the grid, and a context menu with GUI,
 * Ping, Telnet and SSH entries. Handlers read the device back from the userData of the button.
 * setParent, setNetworkConfig, setAppletLauncherManager, setStartUtilities, setMainStage and
 * addWindowListener must be called before reload() and before any handler fires.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.components.MiniIconAnimationButton;
import hmi.apps.deviceBrowser.model.DeviceInfo;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

public class SelectionPaneCenterGridController implements Initializable {

    @FXML
    private GridPane mainPane;
    private SelectionPaneController parent;
    private WindowListener windowListener;
    private NetworkConfig networkConfig;
    private AppletLauncherManager appletLauncherManager;
    private StartUtilities startUtilities;
    private Stage mainStage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        /* Nothing to initialize */
    }

    void setParent(SelectionPaneController parent) {
        this.parent = parent;
    }

    /**
     * Rebuilds the grid from scratch. With 5 devices, row 0 gets columns 0 to 2 and row 1 gets
     * columns 0 and 1, then the break ends the loop. An empty list leaves the grid empty.
     */
    final void reload() {
        mainPane.getChildren().clear();
        int row = 0;
        int index = 0;
        List<DeviceInfo> historyList = networkConfig.getDeviceList();
        while (index < historyList.size()) {
            for (int col = 0; col < 3; col++) {
                final DeviceInfo dev = historyList.get(index);
                final MiniIconAnimationButton b;
                String imageFileName = dev.imageFileNameProperty().get();
                // The icon path is the configured prefix plus the device's image file name.
                InputStream imageStream = getClass().getResourceAsStream(AbstractCompanyDefaults.getString("DEVICE_BROWSER_DEVICE_ICON_PATH") + imageFileName);
                if (imageStream == null) {
                    System.err.println("Image cannot be found: " + imageFileName);
                }
                // A missing icon falls back to an empty Label, so the button is still created.
                Node node = imageStream == null ? new Label() : new ImageView(new Image(imageStream));
                String name = dev.productNameProperty().get() + "\n" + dev.getAddress();

                b = new MiniIconAnimationButton(name, node, new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/delete2.png"))));
                // The device is stored on the button so that the action and menu handlers can
                // recover it from the event source.
                b.setUserData(dev);
                b.getImageView().setOnMouseClicked((event) -> {
                    networkConfig.removeDevice(dev);
                    // The button is removed by itself, and the remaining buttons keep their cells,
                    // so a gap stays until the next reload().
                    GridPane p = (GridPane) b.getParent();
                    p.getChildren().remove(b);
                });
                b.setOnAction((ActionEvent event) -> {
                    final DeviceInfo device = (DeviceInfo) (((Button) event.getSource()).getUserData());
                    String address = device.getAddress();
                    appletLauncherManager.startAppletLauncher(address, parent.getLoadPanel(), windowListener, true);
                });
                b.setContextMenu(getContextMenu(b));
                GridPane.setHgrow(b, Priority.ALWAYS);
                GridPane.setVgrow(b, Priority.ALWAYS);
                GridPane.setConstraints(b, col, row);
                mainPane.getChildren().add(b);
                ++index;
                // Stops at the last device partway through a row; without this, get(index) would
                // run past the end of the list.
                if (index == historyList.size()) {
                    break;
                }
            }
            ++row;
        }
    }

    protected void addWindowListener(WindowListener windowListener) {
        this.windowListener = windowListener;
    }

    /**
     * Each item stores the button as userData, and its handler reaches the device through two
     * userData steps: item to button to DeviceInfo.
     */
    private ContextMenu getContextMenu(MiniIconAnimationButton b) {
        final ContextMenu contextMenu = new ContextMenu();

        MenuItem item = new MenuItem("GUI");
        item.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/preferences.png"))));
        item.setUserData(b);
        item.setOnAction((ActionEvent event) -> {
            final MenuItem o = (MenuItem) event.getSource();
            final DeviceInfo device = (DeviceInfo) ((MiniIconAnimationButton) o.getUserData()).getUserData();
            String address = device.getAddress();
            appletLauncherManager.startAppletLauncher(address, parent.getLoadPanel(), windowListener, true);
        });
        contextMenu.getItems().add(item);

        item = new MenuItem("Ping");
        item.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/megaphone.png"))));
        item.setUserData(b);
        item.setOnAction((ActionEvent event) -> {
            final MenuItem o = (MenuItem) event.getSource();
            final DeviceInfo device = (DeviceInfo) ((MiniIconAnimationButton) o.getUserData()).getUserData();
            try {
                // Ping and Telnet use only the host part of the device URL; Ping also gets the
                // main stage.
                startUtilities.ping(device.getURL().getHost(), mainStage);
            } catch (IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
        contextMenu.getItems().add(item);

        item = new MenuItem("Telnet");
        item.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/console.png"))));
        item.setUserData(b);
        item.setOnAction((ActionEvent event) -> {
            final MenuItem o = (MenuItem) event.getSource();
            final DeviceInfo device = (DeviceInfo) ((MiniIconAnimationButton) o.getUserData()).getUserData();
            try {
                startUtilities.telnet(device.getURL().getHost());
            } catch (IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
        contextMenu.getItems().add(item);

        item = new MenuItem("SSH");
        item.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/console_lock.png"))));
        item.setUserData(b);
        item.setOnAction((ActionEvent event) -> {
            final MenuItem o = (MenuItem) event.getSource();
            final DeviceInfo device = (DeviceInfo) ((MiniIconAnimationButton) o.getUserData()).getUserData();
            // SSH is started on the AWT event queue, while Ping and Telnet run directly in the FX
            // handler.
            EventQueue.invokeLater(()->{
                try {
                    startUtilities.ssh(device.getURL().getHost());
                } catch (IOException ex) {
                    AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
                }
            });
        });
        contextMenu.getItems().add(item);
        return contextMenu;
    }

    void setNetworkConfig(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
    }

    void setAppletLauncherManager(AppletLauncherManager appletLauncherManager) {
        this.appletLauncherManager = appletLauncherManager;
    }

    void setStartUtilities(StartUtilities startUtilities) {
        this.startUtilities = startUtilities;
    }

    void setMainStage(Stage mainStage) {
        this.mainStage = mainStage;
    }
}
