/*
 * Drives the selection pane's device table. It binds each column to a DeviceInfo property and
 * sizes the columns from the width of their text. It also turns double-clicks and context-menu
 * entries into actions on the selected rows. The owning controller must inject the network config,
 * applet launcher manager, start utilities, main stage, window listener and parent before use,
 * because reload and the row actions read those fields without null checks. Rows are copied from
 * NetworkConfig on each reload, and selection changes reach at most one listener as a plain
 * boolean.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.model.DeviceInfo;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.network.base.utils.InetAddressUtils;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class SelectionPaneCenterTableController implements Initializable {
    
    @FXML
    private TableView<DeviceInfo> tableView;
    @FXML
    private TableColumn<DeviceInfo, String> imageColumn;
    @FXML
    private TableColumn<DeviceInfo, String> nameColumn;
    @FXML
    private TableColumn<DeviceInfo, String> addressColumn;
    @FXML
    private TableColumn<DeviceInfo, Boolean> openColumn;
      
    /**
     * This is the TableView's own item list, taken in initialize, so clearing or replacing it
     * changes the visible rows directly.
     */
    private ObservableList<DeviceInfo> tableData;
    private SelectionPaneController parent;
    private WindowListener windowListener;
    private NetworkConfig networkConfig;
    private AppletLauncherManager appletLauncherManager;
    
    private StartUtilities startUtilities;
    private Stage mainStage;
    
    /**
     * Only one listener is held: a second call to addHasSelectionListener replaces the first.
     */
    private ChangeListener<Boolean> hasSelectionListener;

    void setParent(SelectionPaneController parent) {
        this.parent = parent;
    }
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tableData = tableView.getItems();
        tableView.setPlaceholder(new Label("-"));
        imageColumn.setCellValueFactory(new PropertyValueFactory<>("imageFileName"));
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("productName"));
        addressColumn.setCellValueFactory(new PropertyValueFactory<>("address"));
        addressColumn.setComparator(new URLAsStringComparator());
        openColumn.setCellValueFactory(new PropertyValueFactory<>("open"));
        imageColumn.setCellFactory(column -> {
            return new TableCell<DeviceInfo, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // A null item means the cell is empty or being reused, so any earlier icon
                    // must be cleared or it would stay on a blank row.
                    if (item != null) {
                        ImageView imageview = new ImageView();
                        // The resource path is the configured icon directory prefix followed by
                        // the row's image file name.
                        InputStream imageStream = this.getClass().getResourceAsStream(AbstractCompanyDefaults.getString("DEVICE_BROWSER_DEVICE_ICON_PATH") + item);
                        // A missing image is only logged, and an empty ImageView is still set, so
                        // the row keeps its layout without an icon.
                        if (imageStream == null) {
                            System.err.println("Image cannot be found: " + item);
                        } else {
                            imageview.setImage(new Image(imageStream));
                        }
                        setGraphic(imageview);
                        setAlignment(Pos.CENTER);
                    } else {
                        setGraphic(null);
                    }
                }
            };
        });
        openColumn.setCellFactory(CheckBoxTableCell.forTableColumn(openColumn));
        tableView.setContextMenu(getContextMenu());
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Listens on the selected item but reports the size of the whole multi-selection. The
        // observable and old value are passed as null, so the listener must read only the new
        // boolean.
        tableView.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends DeviceInfo> observable, DeviceInfo oldValue, DeviceInfo newValue) -> {
            if (hasSelectionListener != null) {
                hasSelectionListener.changed(null, null, !tableView.getSelectionModel().getSelectedItems().isEmpty());
            }
        });
        // A primary-button double press acts like the context menu's "GUI" entry.
        tableView.setOnMousePressed(event -> {
            if (event.isPrimaryButtonDown()) {
                if (event.getClickCount() == 2) {
                    openGUI();
                }
            }
        });
        // Each column's minimum width is its header text width plus 30 pixels of padding, so
        // headers are not cut off when the user shrinks a column.
        for (TableColumn<DeviceInfo, ?> col : tableView.getColumns()) {
            Text text = new Text(col.getText());
            text.snapshot(null, null);
            col.setMinWidth(text.getLayoutBounds().getWidth() + 30);
        }
    }
    
    private void openGUI() {
        ObservableList<DeviceInfo> selection = tableView.getSelectionModel().getSelectedItems();
        // Zero selected rows falls through to an empty forEach and does nothing. Exactly one row
        // starts the launcher for that device's address.
        if (selection.size() > 1) {
            AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Only one device can be selected.");
        } else {
            selection.forEach((d) -> {
                appletLauncherManager.startAppletLauncher(d.getAddress(), this.parent.getLoadPanel(), windowListener, true);
            });  
        }               
    }
    
    void reload() {
        // The list is rebuilt from the network config each time, so rows reflect additions and
        // removals made there since the last reload.
        tableData.clear();
        tableData.setAll(this.networkConfig.getDeviceList());
        calculatePrefColumnSize();
    }
    
    /**
     * Sets the name column's preferred width to the widest product name plus 10 pixels. Names 80
     * and 120 pixels wide give 130. An empty table yields 0.
     */
    private void calculatePrefColumnSize() {
        double maxSize = 0;
        for (DeviceInfo device : tableData) {
            Text text = new Text(device.productNameProperty().get());
            text.snapshot(null, null);
            maxSize = Math.max(maxSize, text.getLayoutBounds().getWidth() + 10);
        }
        nameColumn.setPrefWidth(maxSize);    
    }
    
    protected void addWindowListener(WindowListener windowListener) {
        this.windowListener = windowListener;
    }

    void setNetworkConfig(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
    }

    void setAppletLauncherManager(AppletLauncherManager appletLauncherManager) {
        this.appletLauncherManager = appletLauncherManager;
    }

    private ContextMenu getContextMenu() {
        final ContextMenu contextMenu = new ContextMenu();
        
        MenuItem item = new MenuItem("GUI");
        item.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/icon/16x16/preferences.png"))));
        item.setOnAction((ActionEvent event) -> {
            openGUI();
        });
        contextMenu.getItems().add(item);
        
        item = new MenuItem("Ping");
        item.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/icon/16x16/megaphone.png"))));
        item.setOnAction((ActionEvent event) -> {
            try {
                ObservableList<DeviceInfo> selection = tableView.getSelectionModel().getSelectedItems();
                // An IOException from any device leaves the loop, so the remaining selected
                // devices are not pinged and a single alert is shown.
                for (DeviceInfo d : selection) {
                   startUtilities.ping(d.getURL().getHost(), this.mainStage);
                }
            } catch (IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
        contextMenu.getItems().add(item);
        
        item = new MenuItem("Telnet");
        item.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/icon/16x16/console.png"))));
        item.setOnAction((ActionEvent event) -> {
            try {
                ObservableList<DeviceInfo> selection = tableView.getSelectionModel().getSelectedItems();
                // As with Ping, the first failure stops the loop for the remaining devices.
                for (DeviceInfo d : selection) {
                   startUtilities.telnet(d.getURL().getHost());
                }
            } catch (IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
        contextMenu.getItems().add(item);

        item = new MenuItem("SSH");
        item.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/icon/16x16/console_lock.png"))));
        item.setOnAction((ActionEvent event) -> {
            ObservableList<DeviceInfo> selection = tableView.getSelectionModel().getSelectedItems();
            // Each device gets its own task and its own catch, so one failed SSH start does not
            // prevent the others.
            for (DeviceInfo d : selection) {
                // each SSH session is started on the AWT event queue
                EventQueue.invokeLater(() -> {
                    try {
                        startUtilities.ssh(d.getURL().getHost());
                    } catch (IOException ex) {
                        AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
                    }
                });
            }
        });
        contextMenu.getItems().add(item);
        
        return contextMenu;
    }

    void setStartUtilities(StartUtilities startUtilities) {
        this.startUtilities = startUtilities;
    }
    
    void deleteSelectedDevices() {
        // This only removes the devices from the network config. The table rows stay until reload
        // is called.
        ObservableList<DeviceInfo> selection = tableView.getSelectionModel().getSelectedItems();
        for (DeviceInfo d : selection) {
            this.networkConfig.removeDevice(d);
        }        
    }

    void addHasSelectionListener(ChangeListener<Boolean> hasSelectionListener) {
        this.hasSelectionListener = hasSelectionListener;
    }

    boolean hasSelectedDevices() {
        return !tableView.getSelectionModel().getSelectedItems().isEmpty();
    }

    void setMainStage(Stage mainStage) {
        this.mainStage = mainStage;
    }
    
    /**
     * Orders address strings as URLs. It compares the long value InetAddressUtils.getLong gives
     * for each resolved host, and breaks ties by port.
     */
    static class URLAsStringComparator implements Comparator<String> {

        public URLAsStringComparator() {
        }

        @Override
        public int compare(String o1, String o2) {
            try {
                URL u1 = new URL(o1);
                URL u2 = new URL(o2);
                int c;
                // InetAddress.getByName may do a name lookup when the host is not a literal
                // address, so sorting can block on DNS.
                if ((c = Long.compare(InetAddressUtils.getLong(InetAddress.getByName(u1.getHost())),
                        InetAddressUtils.getLong(InetAddress.getByName(u2.getHost())))) != 0) {
                    return c;
                } else {
                    // A URL without an explicit port reports -1, so it sorts before the same host
                    // with a port. Ports 443 and 8080 give 443 - 8080 = -7637, so 443 comes first.
                    return u1.getPort() - u2.getPort();
                }
            } catch (MalformedURLException | UnknownHostException ex) {
                // A malformed or unresolvable address aborts the sort with an unchecked exception
                // instead of choosing an order.
                throw new RuntimeException(ex);
            }
        }
        
    }
}
