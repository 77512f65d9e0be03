/*
 * Scans a chosen local network interface for devices, lists them in a table and runs actions on
 * the selected rows. On initialize it fills the interface combo box from the host's usable
 * interfaces and sets up the columns, comparators and duplicate-address listener. Each scan
 * creates a datagram discovery service, and its asynchronous result becomes Device rows on the FX
 * thread. The service is kept in a field, so blinking, configuration and password changes use the
 * transport of the latest scan. The setters must supply the main window controller, launcher and
 * start utilities before the menu handlers run.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.types.MacAddress;
import hmi.network.base.utils.InetAddressUtils;
import hmi.network.hidiscovery.v2.CaptureDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryService;
import hmi.network.hidiscovery.v2.NetworkServiceDatagram;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

public class ScanPaneController implements Initializable {

    /**
     * The logger uses a shared name rather than the class name; FINER records interface
     * enumeration details and FINE marks each scan.
     */
    private static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");

    private AppletLauncherManager appletLauncherManager;
    @FXML
    private StackPane root;

    /**
     * The overlay is added on top of root in initialize and shown while a scan runs. It is also
     * handed to the configuration, password and launcher flows.
     */
    private final LoadPanel loadPane = new LoadPanel();

    private StartUtilities startUtilities;

    /**
     * Passed as the timeout, in milliseconds, to every NetworkServiceDatagram created by scan.
     */
    private static final int SCAN_TIMEOUT_MSEC = 5000;

    @FXML
    private ComboBox<CaptureDevice> networkInterfaceComboBox;

    @FXML
    private Button scanButton;

    @FXML
    private TableView<Device> tableView;

    @FXML
    private TableColumn<Device, String> macCol;

    @FXML
    private TableColumn<Device, Boolean> blinkCol;

    @FXML
    private TableColumn<Device, Boolean> fpcCol;

    @FXML
    private TableColumn<Device, Boolean> modeCol;

    @FXML
    private TableColumn<Device, String> ipv6LinkLocalAddressCol;

    @FXML
    private TableColumn<Device, String> ipAddressCol;

    @FXML
    private TableColumn<Device, String> netmaskCol;

    @FXML
    private TableColumn<Device, String> gatewayCol;

    @FXML
    private TableColumn<Device, String> productCol;

    @FXML
    private TableColumn<Device, String> softwareVersionCol;

    @FXML
    private TableColumn<Device, Integer> intfTypeCol;

    @FXML
    private TableColumn<Device, String> sysNameCol;

    @FXML
    private MenuItem configureMenuItem;

    @FXML
    private MenuItem setPasswordMenuItem;

    @FXML
    private MenuItem openGUIMenuItem;

    @FXML
    private MenuItem openAndAddMenuItem;

    @FXML
    private MenuItem openSSHMenuItem;

    @FXML
    private MenuItem openTelnetMenuItem;

    @FXML
    private MenuItem pingMenuItem;

    @FXML
    private Label discoveryHint;


    private WindowListener windowListener;
    private Window mainStage;
    private MainWindowController mainWindowController;
    /**
     * Replaced on each scan and null before the first one. Blink listeners and the configuration
     * pane read the field when they run, so they use whichever service is current then.
     */
    private HiDiscoveryService service; 
    
    /**
     * Backing list of the table; every change to it triggers the duplicate recomputation
     * registered in initialize.
     */
    private final ObservableList<Device> entryList = FXCollections.observableArrayList();

    void setMainStage(final Stage mainStage) {
        this.mainStage = mainStage;
    }

    /**
     * Must be set before onConfigure, onSetPassword or getPreferedAddress run, because they use it
     * without a null check.
     */
    void setMainWindowController(final MainWindowController mainWindowController) {
        this.mainWindowController = mainWindowController;
    }

    /**
     * Replaces all rows with the scan result, numbering devices in iteration order starting at 1.
     * Devices whose checkError is true are skipped and take no number; for example, three received
     * devices where the second reports an error give rows 1 and 2. Each add fires the entry-list
     * listener, so duplicate flags are recomputed as rows arrive.
     */
    private void buildTableData(Collection<HiDiscoveryDevice> receivedDevices) {
        entryList.clear();

        int no = 1;
        for (var hidevice : receivedDevices) {
            if (!hidevice.checkError()) {
                try {
                    Device device = createDevice(no++, hidevice);
                 
                    entryList.add(device);
                    // Toggling the blink checkbox sends a blink request with the new state through
                    // the service that is current at that moment.
                    device.blinkProperty().addListener(
                            (ObservableValue<? extends Boolean> observable,
                                    Boolean oldValue, Boolean newValue) -> {
                                service.blink(hidevice, newValue);
                            });
                } catch (UnknownHostException ex) {
                    // The row number was already taken by no++ before createDevice threw, so the
                    // next accepted device skips that number.
                    LOGGER.info("Creating table entry failed for " + hidevice.toString());
                }
            }
        }

        // Widths are computed from the new rows before sorting, and sort applies the order set in
        // initialize, whose first key is the IPv4 column.
        calculatePrefColumnSize();
        tableView.sort();
    }

    /**
     * Maps a discovery record to a row with all addresses as text. A missing IPv6 link-local
     * address becomes "-", which isDuplicate and getPreferedAddress treat as absent. The prefix
     * length is turned into a netmask address by InetAddressUtils. An UnknownHostException from
     * convertToString makes buildTableData skip the device.
     */
    private static Device createDevice(int no, HiDiscoveryDevice device) throws UnknownHostException {
        return new Device(
                no,
                device.getMacAddress(),
                device.getIpv6LinkLocalAddress() != null ? convertToString(device.getIpv6LinkLocalAddress()) : "-",
                convertToString(device.getIpAddress()),
                InetAddressUtils.getNetmaskFromSuffix((int) device.getIpAddressPrefixLength().longValue()).getHostAddress(),
                convertToString(device.getGwIpAddress()),
                device.getSoftwareVersion().toDisplayString(),
                device.getDescription().toDisplayString(),
                device.isRwMode(),
                device.isBlinking(),
                device.getUuid(),
                device.getIntfType(),
                device.getSysName().toDisplayString(),
                device.isFPC()
        );
    }    
    
    /**
     * InetAddress.getByAddress accepts only 4 or 16 bytes and throws UnknownHostException for
     * other lengths; getHostAddress returns the literal text form and does no name lookup.
     */
    private static String convertToString(OctetString address) throws UnknownHostException {
        return InetAddress.getByAddress(address.getBytes()).getHostAddress();
    }
    
    
    /**
     * Adds one combo entry for each interface address that has a broadcast address and a prefix
     * length other than -1. IPv6 addresses have no broadcast address in Java, so only IPv4
     * addresses qualify. Each added entry also becomes the selected value, so after enumeration
     * the last qualifying address is selected.
     */
    private void addCaptureDevice(NetworkInterface n) {
        // The map step only logs each address and passes it on unchanged.
        n.getInterfaceAddresses().stream().map((address) -> {
            LOGGER.log(Level.FINER, "InterfaceAddress, Broadcast {0}, Address {1}, PrefixLength {2}", new Object[]{address.getBroadcast(), address.getAddress(), address.getNetworkPrefixLength()});
            return address;
        }).forEach((address) -> {
            InetAddress broadcast = address.getBroadcast();
            if (broadcast != null && address.getNetworkPrefixLength() != -1) {
                CaptureDevice device = new CaptureDevice(n, address.getAddress(), address.getNetworkPrefixLength());
                networkInterfaceComboBox.getItems().add(device);
                networkInterfaceComboBox.setValue(device);
                LOGGER.log(Level.FINER, "displayNetworkInterface: {0}", device.toString());
            }
        });
    }

    /**
     * Runs once after FXML injection: adds the load overlay, fills the interface list and sets
     * each column's value factory, cell factory, width and comparator. The FPC and IPv6 columns
     * are taken out of the table when the company defaults do not enable them, so later code must
     * not assume those columns are shown.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        root.getChildren().add(loadPane);

        initNetworkSelection();
        
        // Scan stays disabled when no capture device qualified; nothing in this controller enables
        // it again.
        if (networkInterfaceComboBox.getItems().isEmpty()) {
            scanButton.setDisable(true);
        }

        // fromString parses text back into a CaptureDevice in the same format that
        // setLastCaptureInterface reads.
        networkInterfaceComboBox.converterProperty().setValue(new StringConverter<CaptureDevice>() {

            @Override
            public String toString(CaptureDevice t) {
                return t == null ? "" : t.toString();
            }

            @Override
            public CaptureDevice fromString(String string) {
                return CaptureDevice.parseString(string);
            }

        });

        // A primary-button double-click acts like the Configure menu item and goes through the
        // same checks on the selected row.
        tableView.setOnMousePressed((MouseEvent event) -> {
            if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {
                onConfigure(null);
            }
        });
        // Multiple selection lets the password action cover several devices; the other actions
        // require exactly one selected row.
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableView.setItems(entryList);
        // An empty table shows a plain dash instead of the default placeholder text.
        tableView.setPlaceholder(new Label("-"));

        macCol.setCellValueFactory((TableColumn.CellDataFeatures<Device, String> cellData)
                -> cellData.getValue().getMacAddress());
        macCol.setMinWidth(110.0);

        ipv6LinkLocalAddressCol.setCellValueFactory((TableColumn.CellDataFeatures<Device, String> cellData)
                -> cellData.getValue().getIPv6Address());
        ipv6LinkLocalAddressCol.setMinWidth(150.0);
        
        modeCol.setCellValueFactory((TableColumn.CellDataFeatures<Device, Boolean> cellData)
                -> cellData.getValue().discModeProperty());
        modeCol.setCellFactory(CheckBoxTableCell.forTableColumn(modeCol));
        modeCol.setMinWidth(50.0);

        fpcCol.setCellValueFactory((TableColumn.CellDataFeatures<Device, Boolean> cellData)
                -> cellData.getValue().fpcProperty());
        fpcCol.setCellFactory(CheckBoxTableCell.forTableColumn(fpcCol));
        fpcCol.setMinWidth(50.0);
        
        // hide the FPC column unless FPC is supported
        if(!AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_FPC_SUPPORT", false)){
            tableView.getColumns().remove(fpcCol);
        }
        
        // hide the IPv6 column unless IPv6 is supported
        if(!AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_IP_V6_SUPPORT", false)){
            tableView.getColumns().remove(ipv6LinkLocalAddressCol);
        }
        
        blinkCol.setCellValueFactory((TableColumn.CellDataFeatures<Device, Boolean> cellData)
                -> cellData.getValue().blinkProperty());
        // The blink checkbox of a row can be edited only while that row's discMode is true. Cells
        // are reused for different rows, so the binding is redone on each updateItem, and bind
        // replaces the binding to the previous row. It runs before super.updateItem, so the
        // editable state is already in place when the checkbox is refreshed.
        blinkCol.setCellFactory((TableColumn<Device, Boolean> param) -> {
            return new CheckBoxTableCell<Device, Boolean>() {
                @Override
                public void updateItem(final Boolean item, final boolean empty) {
                    final TableRow tableRow = getTableRow();
                    if (tableRow != null) {
                        Device d = (Device) tableRow.getItem();
                        if (d != null) {
                            editableProperty().bind(d.discModeProperty());
                        }
                    }
                    super.updateItem(item, empty);
                }
            };
        });
        blinkCol.setMinWidth(50.0);

        ipAddressCol.setCellFactory((TableColumn<Device, String> ipCol) -> new TableCell<Device, String>() {
            // Kept as an exact substring so that it can be found again and removed from the style
            // text when the cell is reused for another row.
            private final String duplicateStyle = "-fx-background-color: #ff0000;";

            @Override
            protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);

                super.setText(s);
                super.setGraphic(null);

                TableRow myRow = getTableRow();
                // The flag is read from the row's Device because the cell value holds only the
                // address text.
                Device d = (Device) myRow.getItem();
                if (d != null && !"0.0.0.0".equals(d.getIpAddress().get())) {
                    setDuplicateStyle(d.isDuplicate());
                } else {
                    setDuplicateStyle(false);
                }
            }

            void setDuplicateStyle(boolean isDuplicate) {
                if (isDuplicate) {
                    addDuplicateStyle();
                } else {
                    removeDuplicateStyle();
                }
            }

            void addDuplicateStyle() {
                // The contains check keeps the style text from growing when updateItem runs many
                // times on the same cell.
                if (!getStyle().contains(duplicateStyle)) {
                    setStyle(getStyle() + duplicateStyle);
                }
            }

            void removeDuplicateStyle() {
                if (getStyle().contains(duplicateStyle)) {
                    setStyle(getStyle().replace(duplicateStyle, ""));
                }
            }
        });
        ipAddressCol.setCellValueFactory((TableColumn.CellDataFeatures<Device, String> cellData)
                -> cellData.getValue().getIpAddress());
        ipAddressCol.setMinWidth(120.0);

        // intfType is an int property, and asObject adapts it to the ObservableValue<Integer> that
        // the column type needs.
        intfTypeCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, Integer> cellData) -> cellData.getValue().getIntfType().asObject());
        // Maps the interface numbers 1, 2 and 3 to the names shown in the choice box and back;
        // these are the same numbers defined in InterfaceType. Any other number or name throws
        // UnsupportedOperationException.
        StringConverter sv = new StringConverter<Integer>() {

            @Override
            public String toString(Integer object) {
                switch (object){
                    case 1: return "loopback";
                    case 2: return "router";
                    case 3: return "mgmt";
                }
                throw new UnsupportedOperationException("Not supported yet.");

            }

            @Override
            public Integer fromString(String string) {
                switch (string){
                    case "loopback": return 1;
                    case "router": return 2;
                    case "mgmt": return 3;
                }
                throw new UnsupportedOperationException("Not supported yet.");
            }

        };
        intfTypeCol.setCellFactory(ChoiceBoxTableCell.forTableColumn(sv));
        intfTypeCol.setMinWidth(20.0);
        
        netmaskCol.setCellValueFactory((TableColumn.CellDataFeatures<Device, String> cellData)
                -> cellData.getValue().getSubnet());
        netmaskCol.setMinWidth(120.0);

        gatewayCol.setCellValueFactory((TableColumn.CellDataFeatures<Device, String> cellData)
                -> cellData.getValue().getGatewayAddress());
        gatewayCol.setMinWidth(120.0);

        productCol.setCellValueFactory((TableColumn.CellDataFeatures<Device, String> cellData)
                -> cellData.getValue().getProductName());
        productCol.setStyle("-fx-alignment: CENTER-LEFT;");

        sysNameCol.setCellValueFactory((TableColumn.CellDataFeatures<Device, String> cellData)
                -> cellData.getValue().getSysName());
        sysNameCol.setStyle("-fx-alignment: CENTER-LEFT;");
        
        softwareVersionCol.setCellValueFactory((TableColumn.CellDataFeatures<Device, String> cellData)
                -> cellData.getValue().getSoftwareVersion());
        softwareVersionCol.setStyle("-fx-alignment: CENTER-LEFT;");

        macCol.setComparator(new MacAddressAsStringComparator());
        ipAddressCol.setComparator(new InetAddressAsStringComparator());
        ipv6LinkLocalAddressCol.setComparator(new InetAddressAsStringComparator());
        netmaskCol.setComparator(new InetAddressAsStringComparator());
        gatewayCol.setComparator(new InetAddressAsStringComparator());
        // The IPv4 column is the default sort key that tableView.sort() applies after each scan
        // and each configuration.
        tableView.getSortOrder().add(ipAddressCol);

        discoveryHint.setText(LocalizationUtils.getString("oem.scanPane.discoveryHint"));

        // The password item is shown only with FPC support, the same switch that decides whether
        // the FPC column is shown.
        setPasswordMenuItem.setVisible(AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_FPC_SUPPORT", false));

        entryList.addListener((ListChangeListener.Change<? extends Device> change) -> {
            while (change.next()) {
                for (Device d : change.getList()) {
                    d.setDuplicate(false);
                }
                ObservableList<Device> remaining = FXCollections.observableArrayList(change.getList());
                ObservableList<Device> duplicates = FXCollections.observableArrayList();
                for (Device d : change.getList()) {
                    duplicates.clear();
                    for (Device other : remaining) {
                        if (other.equals(d)) {
                            continue;
                        }
                        if (isDuplicate(d, other)) {
                            d.setDuplicate(true);
                            other.setDuplicate(true);
                            duplicates.add(other);
                        }
                    }
                    for (Device duplicate : duplicates) {
                        remaining.remove(duplicate);
                    }
                    remaining.remove(d);
                }
                tableView.refresh();
            }

        });
    }

    /**
     * Two rows clash when their IPv4 texts are equal, or, if a has an IPv6 address, when both IPv6
     * texts are equal. The "-" check keeps two devices without IPv6 from matching on the
     * placeholder. Swapping the arguments gives the same result, because "-" on one side can never
     * equal a real address on the other.
     */
    private static boolean isDuplicate(Device a, Device b) {
        if (a.getIpAddress().get().equals(b.getIpAddress().get())) {
            return true;
        }

        if (!a.getIPv6Address().get().equals("-")) {
            return a.getIPv6Address().get().equals(b.getIPv6Address().get());
        }

        return false;
    }

    /**
     * Must be set before open runs.
     */
    void setAppletLauncherManager(final AppletLauncherManager appletLauncherManager) {
        this.appletLauncherManager = appletLauncherManager;
    }

    /**
     * Walks every host interface and each of its sub-interfaces, skipping loopback, virtual and
     * point-to-point ones, and passes the rest to addCaptureDevice. Unless the system property
     * filter.usable.interfaces holds a value other than true (case ignored), it also skips
     * interfaces whose display name, or whose name when the display name is null or empty,
     * contains loopback or virtual in any letter case. A SocketException is rethrown unchecked, so
     * initialize fails.
     */
    private void initNetworkSelection() {
        try {
            Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();
            while (ni.hasMoreElements()) {
                NetworkInterface n = ni.nextElement();
                LOGGER.log(Level.FINER, "Name: {0}, Loopback {1}, PointToPoint {2}, Virtual {3}, Up {4}", new Object[]{n.getDisplayName(), Boolean.toString(n.isLoopback()), Boolean.toString(n.isPointToPoint()), Boolean.toString(n.isVirtual()), Boolean.toString(n.isUp())});
                if (!(n.isLoopback() || n.isVirtual() || n.isPointToPoint())) {
                    
                    if (Boolean.parseBoolean(System.getProperty("filter.usable.interfaces", "true"))) {
                        String name = n.getDisplayName() != null && !n.getDisplayName().isEmpty()? n.getDisplayName() : n.getName();
                        name = name.toLowerCase();
                        if (name.contains("loopback") || name.contains("virtual")) {
                            continue;
                        }
                    }

                    addCaptureDevice(n);

                    // n is reassigned to each sub-interface in turn; the parent was already added
                    // above.
                    Enumeration<NetworkInterface> subInterfaceEnum = n.getSubInterfaces();
                    while (subInterfaceEnum.hasMoreElements()) {
                        n = subInterfaceEnum.nextElement();

                        LOGGER.log(Level.FINER, "SubInterface: Name: {0}, Loopback {1}, PointToPoint {2}, Virtual {3}, Up {4}", new Object[]{n.getDisplayName(), Boolean.toString(n.isLoopback()), Boolean.toString(n.isPointToPoint()), Boolean.toString(n.isVirtual()), Boolean.toString(n.isUp())});
                        if (!(n.isLoopback() || n.isVirtual() || n.isPointToPoint())) {
                            if (Boolean.parseBoolean(System.getProperty("filter.usable.interfaces", "true"))) {
                                String name = n.getDisplayName() != null && !n.getDisplayName().isEmpty() ? n.getDisplayName() : n.getName();
                                name = name.toLowerCase();
                                if (name.contains("loopback") || name.contains("virtual")) {
                                    // continue skips only this sub-interface; the loop goes on
                                    // with the remaining ones.
                                    continue;
                                }
                            }

                            addCaptureDevice(n);
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets the preferred widths of the product, system name and software version columns to the
     * widest rendered text among the current rows, plus the padding added in calculateMaxSize.
     * With no rows, all three widths become 0.
     */
    private void calculatePrefColumnSize() {
        double maxProductSize = 0;
        double maxSWSize = 0;
        double maxNameSize = 0;

        ObservableList<Device> tableData = tableView.getItems();
        for (Device device : tableData) {
            maxProductSize = calculateMaxSize(device.getProductName().get(), maxProductSize);
            maxSWSize = calculateMaxSize(device.getSoftwareVersion().get(), maxSWSize);
            maxNameSize = calculateMaxSize(device.getSysName().get(), maxNameSize);
        }

        productCol.prefWidthProperty().set(maxProductSize);
        sysNameCol.prefWidthProperty().set(maxNameSize);
        softwareVersionCol.prefWidthProperty().set(maxSWSize);
    }

    /**
     * Measures value with a standalone Text node. snapshot applies CSS and layout so that the
     * layout bounds match the rendered width, and it has to run on the FX thread. The method
     * returns the larger of the running maximum and width plus 10; for example, text 80 wide
     * against a maximum of 60 returns 90.
     */
    private double calculateMaxSize(final String value, double maxSize) {
        Text text = new Text(value);
        text.snapshot(null, null);

        return Math.max(maxSize, text.getLayoutBounds().getWidth() + 10);
    }

    /**
     * Each click builds a new datagram service on the selected interface, shows the overlay and
     * starts an asynchronous scan. If the future is cancelled or fails, the thenAccept stage does
     * not run, so stop is not called from here. An IOException while opening the service stops the
     * overlay and shows an error alert.
     */
    @FXML
    private void scan(final ActionEvent event) {
        LOGGER.fine("scan");
        
        try {
            service = new NetworkServiceDatagram(networkInterfaceComboBox.getValue().getNetworkInterface(), SCAN_TIMEOUT_MSEC);
            loadPane.start();
            
            // the scan future can be cancelled from the load panel
            CompletableFuture<Collection<HiDiscoveryDevice>> scanner = service.scan(Optional.empty());
            scanner.thenAccept(t -> {
                // The result arrives on another thread, and buildTableData changes the table and
                // measures Text nodes, so the work is posted to the FX thread.
                Platform.runLater(() -> {
                    buildTableData(t);
                    loadPane.stop();
                    tableView.refresh();
                });                
            });

            // The panel's cancel action is tied to this scan's future; the next scan sets a new
            // listener.
            loadPane.setListener(() -> {
                scanner.cancel(true);
            });
            
        } catch (IOException ex) {
            loadPane.stop();
            AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"), LocalizationUtils.getString("errorText.scan.failure"));
        }
    }

    /**
     * The two open handlers differ only in the addDevice flag passed to startAppletLauncher.
     */
    @FXML
    private void onSelection(final ActionEvent event) {
        open(false);
    }

    @FXML
    private void openAndAdd(final ActionEvent event) {
        open(true);
    }

    /**
     * Reads the selection on the FX thread, then starts the telnet client on the AWT event thread.
     * An IOException at start shows an information alert.
     */
    @FXML
    private void openTelnet(final ActionEvent event) throws IOException {
        Device selectedDevice = tableView.getSelectionModel().getSelectedItem();

        EventQueue.invokeLater(() -> {
            try {
                startUtilities.telnet(getPreferedAddress(selectedDevice).getAddress());
            } catch (IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
    }

    /**
     * Same flow as openTelnet, but starts the SSH client; the address follows the
     * preferred-address setting.
     */
    @FXML
    private void openSSH(final ActionEvent event) throws IOException {
        Device selectedDevice = tableView.getSelectionModel().getSelectedItem();

        EventQueue.invokeLater(() -> {
            try {
                startUtilities.ssh(getPreferedAddress(selectedDevice).getAddress());
            } catch (IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
    }

    /**
     * Opens the configuration window for the selected device, passing it this scan's service and
     * the load overlay. Returns without action if nothing is selected, if the device is not in
     * writable mode, or if its interface type is not 3 (MGMT). fromValue throws for types outside
     * 1 to 3. Also called with a null event on a double-click.
     */
    @FXML
    private void onConfigure(final ActionEvent event) {
        Device selectedDevice = tableView.getSelectionModel().getSelectedItem();

        // only writable devices with a management interface can be configured
        if (selectedDevice == null || !selectedDevice.discModeProperty().getValue()
                || !InterfaceType.fromValue(selectedDevice.getIntfType().get()).equals(InterfaceType.MGMT)) {
            return;
        }

        this.mainWindowController.configurationPaneController.setNetworkService(service);
        this.mainWindowController.configurationPaneController.setEntry(selectedDevice);
        this.mainWindowController.configurationPaneController.setLoadPanel(loadPane);
        // The thread that runs this continuation is not known here, so the list changes are posted
        // with runLater.
        this.mainWindowController.configurationPaneController.finish().thenRun(() -> {
            Platform.runLater(() -> {
                // re-add the entries so duplicates are recalculated
                ObservableList<Device> backed = FXCollections.observableArrayList(entryList);
                entryList.clear();
                tableView.refresh();
                // The same Device objects are added back, so their blink listeners stay attached,
                // and the single addAll change makes the listener recompute every flag from the
                // possibly edited addresses.
                entryList.addAll(backed);
                tableView.refresh();
                tableView.sort();
            });
        });

        this.mainWindowController.configurationStage.show();
    }

    /**
     * Hands every selected row to the password pane. The menu binding allows this only when each
     * selected row is FPC and none has address 0.0.0.0. Focus is requested through runLater so
     * that it is handled after the stage is shown.
     */
    @FXML
    private void onSetPassword(final ActionEvent event) {
        this.mainWindowController.changePasswordPaneController.setLoadPanel(loadPane);
        this.mainWindowController.changePasswordPaneController.setEntries(tableView.getSelectionModel().getSelectedItems());
        this.mainWindowController.changePasswordStage.show();
        Platform.runLater(this.mainWindowController.changePasswordPaneController::focus);
    }

    /**
     * Runs ping on the FX thread with the preferred address and passes the main stage along.
     */
    @FXML
    private void ping(final ActionEvent event) throws IOException {
        Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        startUtilities.ping(getPreferedAddress(selectedDevice).getAddress(), mainStage);
    }

    /**
     * Rebinds each item's disable state every time the menu opens, because the bindings capture
     * the device selected at that moment. Configure needs one selected row in writable mode with
     * interface type 3. Open, SSH, telnet and ping need exactly one row. Set password needs a
     * non-empty selection of FPC rows with addresses other than 0.0.0.0. For example, two selected
     * FPC rows leave only set password enabled.
     */
    @FXML
    private void onShowingContextMenu(final WindowEvent event) {
        Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        ObservableList<Device> selectedItems = tableView.getSelectionModel().getSelectedItems();
        // True when the selection holds zero rows or more than one.
        BooleanBinding listSizeBindings = Bindings.size(selectedItems).isNotEqualTo(1);
        configureMenuItem.disableProperty().bind(selectedDevice == null ? listSizeBindings : listSizeBindings
                .or(Bindings.not(selectedDevice.discModeProperty())
                        .or(Bindings.not(selectedDevice.
                                getIntfType().
                                isEqualTo(InterfaceType.MGMT.type)))));

        // These bindings are recomputed when the selection changes. allMatch on an empty selection
        // is true, which is why isEmpty is checked separately below.
        BooleanBinding allFpc = Bindings.createBooleanBinding(() -> selectedItems.stream().allMatch(Device::isFPC), selectedItems);
        BooleanBinding allHasIpAddress = Bindings.createBooleanBinding(() -> selectedItems.stream().allMatch(device -> !device.getIpAddress().getValue().equals("0.0.0.0")), selectedItems);

        setPasswordMenuItem.disableProperty().bind(Bindings.isEmpty(selectedItems).or(Bindings.not(allFpc)).or(Bindings.not(allHasIpAddress)));

        openGUIMenuItem.disableProperty().bind(listSizeBindings);
        openAndAddMenuItem.disableProperty().bind(listSizeBindings);
        openSSHMenuItem.disableProperty().bind(listSizeBindings);
        openTelnetMenuItem.disableProperty().bind(listSizeBindings);
        pingMenuItem.disableProperty().bind(listSizeBindings);
    }

    /**
     * Returns the combo's current choice, which is null if no interface qualified.
     */
    CaptureDevice getSelectedCaptureDevice() {
        return this.networkInterfaceComboBox.getValue();
    }

    /**
     * Restores an interface from its stored text. The parsed device is kept only if it has a
     * network interface; otherwise the current choice stays. setValue accepts the parsed device
     * even when it is not one of the combo's items.
     */
    void setLastCaptureInterface(String lastCaptureInterface) {
        CaptureDevice lastCaptureDevice = CaptureDevice.parseString(lastCaptureInterface);
        if (lastCaptureDevice.getNetworkInterface() != null) {
            this.networkInterfaceComboBox.setValue(lastCaptureDevice);
        }
    }

    /**
     * Must be set before the telnet, SSH or ping handlers run.
     */
    void setStartUtilities(StartUtilities startUtilities) {
        this.startUtilities = startUtilities;
    }

    /**
     * IPv6 addresses are wrapped in square brackets, the form URLs use for IPv6 literal hosts, so
     * fe80::1 becomes [fe80::1]. IPv4 text is passed unchanged.
     */
    private void open(final boolean addDevice) {
        Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        PreferedAddress addr = getPreferedAddress(selectedDevice);
        String address = addr.getAddress();
        if (addr.getAddressType().equals(AddressType.IPv6)) {
            address = "[" + address + "]";
        }

        appletLauncherManager.startAppletLauncher(address, loadPane, windowListener, addDevice);
    }

    /**
     * Only one listener is kept, and a later call replaces it. It is passed to the launcher in
     * open.
     */
    void addWindowListener(final WindowListener windowListener) {
        this.windowListener = windowListener;
    }    

    /**
     * Chooses IPv6 only when the user prefers IPv6 and the device has an address other than "-".
     * Every other case returns IPv4, including an IPv6 preference for a device without IPv6.
     * device must be non-null; the menu bindings disable the callers unless exactly one row is
     * selected.
     */
    private PreferedAddress getPreferedAddress(Device device) {
        if (!device.getIPv6Address().get().equals("-")
                && this.mainWindowController.getPreferedAddress().equals(OptionsWindowController.PreferedAddress.IPv6)) {
            return new PreferedAddress(AddressType.IPv6, device.getIPv6Address().get());
        } else if (this.mainWindowController.getPreferedAddress().equals(OptionsWindowController.PreferedAddress.IPv4)) {
            return new PreferedAddress(AddressType.IPv4, device.getIpAddress().get());
        }
        return new PreferedAddress(AddressType.IPv4, device.getIpAddress().get());
    }

    /**
     * Unchangeable pair of an address text and its family, so open can decide whether brackets are
     * needed.
     */
    private static class PreferedAddress {

        private final AddressType addressType;
        private final String address;

        public PreferedAddress(AddressType addressType, String address) {
            this.addressType = addressType;
            this.address = address;
        }

        public AddressType getAddressType() {
            return addressType;
        }

        public String getAddress() {
            return address;
        }
    }

    private static class NumberAsStringComparator implements Comparator<String> {

        public NumberAsStringComparator() {
        }

        @Override
        public int compare(final String o1, final String o2) {
            return Integer.parseInt(o1) - Integer.parseInt(o2);
        }
    }

    /**
     * Orders MAC strings by their numeric value as longs. The explicit three-way comparison gives
     * the correct sign for any pair of values, which subtraction would not for distant values.
     */
    private static class MacAddressAsStringComparator implements Comparator<String> {

        public MacAddressAsStringComparator() {
        }

        @Override
        public int compare(final String o1, final String o2) {
            long la = MacAddress.create(o1).toLong();
            long lb = MacAddress.create(o2).toLong();
            if (la > lb) {
                return 1;
            } else if (la < lb) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    private static class InetAddressAsStringComparator implements Comparator<String> {

        public InetAddressAsStringComparator() {
        }

        @Override
        public int compare(final String o1, final String o2) {
            try {
                return Comparator.comparing(InetAddress::getAddress,
                        Comparator.comparingInt((byte[] b) -> b.length).thenComparing(
                                b -> new java.math.BigInteger(1, b))).
                        compare(
                                InetAddress.getByName(o1),
                                InetAddress.getByName(o2));
            } catch (UnknownHostException ex) {
                return o1.compareTo(o2);
            }
        }
    }

    /**
     * Observable row model: each displayed field is a JavaFX property, so cells and bindings
     * follow changes. Addresses are held as text, with "-" for a missing IPv6 address. equals is
     * not overridden, so the duplicate scan compares rows by identity.
     */
    public static class Device {

        private final SimpleIntegerProperty id;
        private final SimpleStringProperty macAddress;
        private final SimpleStringProperty ipv6Address;
        private final SimpleStringProperty ipAddress;
        private final SimpleStringProperty subnet;
        private final SimpleStringProperty gatewayAddress;
        private final SimpleStringProperty productName;
        private final SimpleStringProperty sysName;
        private final SimpleStringProperty softwareVersion;
        /**
         * The only field that is not a property; the table does not show it, and it is passed
         * along with the row.
         */
        private OctetString uuid;
        private final SimpleBooleanProperty discMode;
        private final SimpleBooleanProperty blink;
        private final SimpleBooleanProperty fpc;
        private final SimpleIntegerProperty intfType;
        /**
         * Not shown in any column; the entry-list listener sets it, and the IPv4 cell factory
         * reads it.
         */
        private SimpleBooleanProperty isDuplicate = new SimpleBooleanProperty();

        /**
         * Private, so only code in the enclosing controller can create rows, as createDevice does.
         * The MAC is stored as formatted text, which MacAddressAsStringComparator parses back. A
         * null fpc becomes false, and intfType must be non-null because its value is read here.
         */
        private Device(
                final int id,
                MacAddress macAddress,
                String ipv6Adress,
                String ipAddress,
                String subnet,
                String gatewayAddress,
                String softwareVersion,
                String productName,
                boolean discMode,
                boolean blink,
                OctetString uuid,
                Integer32 intfType,
                String sysName,
                Boolean fpc) {
            this.id = new SimpleIntegerProperty(id);
            this.macAddress = new SimpleStringProperty(macAddress.toFormattedString());
            this.ipv6Address = new SimpleStringProperty(ipv6Adress);
            this.productName = new SimpleStringProperty(productName);
            this.ipAddress = new SimpleStringProperty(ipAddress);
            this.subnet = new SimpleStringProperty(subnet);
            this.gatewayAddress = new SimpleStringProperty(gatewayAddress);
            this.softwareVersion = new SimpleStringProperty(softwareVersion);
            this.uuid = uuid;
            this.discMode = new SimpleBooleanProperty(discMode);
            this.blink = new SimpleBooleanProperty(blink);
            this.intfType = new SimpleIntegerProperty(intfType.getValue());
            this.sysName = new SimpleStringProperty(sysName);
            this.fpc = new SimpleBooleanProperty(fpc == null ? false : fpc);
        }

        /**
         * Appends the property objects themselves, so each field appears in the property's own
         * toString form rather than as the bare value.
         */
        @Override
        public String toString() {
            return new StringBuffer().
                    append("MacAddress: ").append(getMacAddress()).
                    append(", IpAddress: ").append(getIpAddress()).
                    append(", Subnet: ").append(getSubnet()).
                    append(", Gateway: ").append(getGatewayAddress()).
                    append(", Writeable: ").
                    append(", ProductName: ").append(productName).
                    append(", IntfType: ").append(intfType).toString();
        }

        public SimpleIntegerProperty getIntfType() {
            return intfType;
        }

        public void setIntfType(Integer intfType) {
            this.intfType.set(intfType);
        }

        public SimpleIntegerProperty getId() {
            return id;
        }

        public void setId(final Integer id) {
            this.id.set(id);
        }

        public SimpleStringProperty getMacAddress() {
            return macAddress;
        }

        public SimpleStringProperty getIPv6Address() {
            return ipv6Address;
        }               
        
        public void setMacAddress(final String macAddress) {
            this.macAddress.set(macAddress);
        }

        public SimpleStringProperty getIpAddress() {
            return ipAddress;
        }

        public void setIpAddress(final String ipAddress) {
            this.ipAddress.set(ipAddress);
        }

        public SimpleStringProperty getSubnet() {
            return subnet;
        }

        public void setSubnet(final String subnet) {
            this.subnet.set(subnet);
        }

        public SimpleStringProperty getGatewayAddress() {
            return gatewayAddress;
        }

        public void setGatewayAddress(final String gatewayAddress) {
            this.gatewayAddress.set(gatewayAddress);
        }

        public SimpleStringProperty getProductName() {
            return productName;
        }

        public void setProductName(final String productName) {
            this.productName.set(productName);
        }

        public SimpleStringProperty getSysName() {
            return sysName;
        }

        public void setSysName(final String sysName) {
            this.sysName.set(sysName);
        }

        
        public SimpleStringProperty getSoftwareVersion() {
            return softwareVersion;
        }

        public void setSoftwareVersion(final String softwareVersion) {
            this.softwareVersion.set(softwareVersion);
        }

        public OctetString getUuid() {
            return uuid;
        }

        public void setUuid(OctetString uuid) {
            this.uuid = uuid;
        }       
        
        public void setDiscMode(final boolean discMode) {
            this.discMode.set(discMode);
        }

        /**
         * Read by the blink cell editability, onConfigure and the configure menu binding; its
         * initial value comes from the device's rw mode.
         */
        public BooleanProperty discModeProperty() {
            return discMode;
        }

        public void setBlink(final boolean blink) {
            this.blink.set(blink);
        }

        public SimpleBooleanProperty blinkProperty() {
            return blink;
        }

        public SimpleBooleanProperty fpcProperty() {
            return fpc;
        }

        public boolean isFPC() {
            return fpc.get();
        }

        public void setFpc(boolean fpc) {
            this.fpc.set(fpc);
        }

        public boolean isDuplicate() {
            return isDuplicate.get();
        }

        public void setDuplicate(boolean isDuplicate) {
            this.isDuplicate.set(isDuplicate);
        }
    }

    /**
     * Numeric interface types, the same numbers used by the choice-box converter; only MGMT
     * devices pass the configure checks.
     */
    private enum InterfaceType {
        LOOPBACK(1),
        ROUTER(2),
        MGMT(3);

        private final int type;

        InterfaceType(int type) {
            this.type = type;
        }

        public static InterfaceType fromValue(Integer type) {
            for (InterfaceType e : InterfaceType.values()) {
                // type is an Integer, so == unboxes it, and a null argument throws
                // NullPointerException. Numbers other than 1, 2 and 3 reach the
                // IllegalArgumentException.
                if (e.type == type) {
                    return e;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    private enum AddressType {

        IPv4,
        IPv6;
    }

}
