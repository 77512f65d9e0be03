package hmi.apps.deviceBrowser;

import static hmi.apps.deviceBrowser.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import hmi.apps.deviceBrowser.controller.ScanPaneController.Device;
import hmi.network.hidiscovery.v2.CaptureDevice;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiscoveryTest {

    static final String CONFIGURE_TITLE = "Device Browser - Configure";

    final Stage[] main = new Stage[1];

    @BeforeEach
    void startProgram() throws Exception {
        restartDevices();
        startAgreed(main);
        run(() -> {
            ComboBox<CaptureDevice> interfaces = node(main[0], 1, "#networkInterfaceComboBox");
            interfaces.getItems().stream().filter(d -> d.toString().startsWith("hmi0 ")).forEach(interfaces::setValue);
        });
    }

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    TableView<Device> table() {
        return node(main[0], 1, "#tableView");
    }

    /** Scans through the scan pane and returns the rows as the table shows them */
    List<Device> scan() throws Exception {
        run(() -> {
            table().getItems().clear();
            ((Button) node(main[0], 1, "#scanButton")).fire();
        });
        waitUntil("scan result", () -> table().getItems().size() == 7);
        return fx(() -> List.copyOf(table().getItems()));
    }

    Device row(String sysName) throws Exception {
        return fx(() -> table().getItems().stream().filter(d -> d.getSysName().get().equals(sysName)).findFirst().orElseThrow());
    }

    /** Selects the device and fires the context menu item of the given fx:id */
    void contextMenu(String sysName, String itemId) throws Exception {
        Device device = row(sysName);
        run(() -> {
            table().getSelectionModel().clearSelection();
            table().getSelectionModel().select(device);
            MenuItem item = table().getContextMenu().getItems().stream().filter(i -> itemId.equals(i.getId())).findFirst().orElseThrow();
            item.fire();
        });
    }

    void configure(String sysName, String field, String value) throws Exception {
        contextMenu(sysName, "configureMenuItem");
        run(() -> {
            ((TextField) node(window(CONFIGURE_TITLE), field)).setText(value);
            button(window(CONFIGURE_TITLE), "OK").fire();
        });
    }

    @Test
    void scanFindsTheStandInDevicesSortedByIpAndMarksTheSharedIp() throws Exception {
        List<Device> rows = scan();
        assertEquals("0.0.0.0", rows.get(0).getIpAddress().get());
        assertEquals("198.18.0.11", rows.get(1).getIpAddress().get());
        assertEquals("255.255.255.0", rows.get(1).getSubnet().get());
        assertEquals("HiOS-3S-09.0.00", rows.get(1).getSoftwareVersion().get());
        assertEquals("fe80:0:0:0:280:63ff:fe00:11", rows.get(1).getIPv6Address().get());
        for (Device d : rows) {
            assertEquals(d.getIpAddress().get().equals("198.18.0.16"), d.isDuplicate(), d.getSysName().get());
        }
        assertFalse(row("octopus-readonly").discModeProperty().get());
    }

    @Test
    void blinkTickMakesTheDeviceBlinkAndUntickStopsIt() throws Exception {
        scan();
        Device rsp = row("rsp-hios");
        run(() -> rsp.setBlink(true));
        waitUntil("blinking on", () -> standInLog().contains("rsp-hios: blinking on"));
        scan();
        Device again = row("rsp-hios");
        assertTrue(again.blinkProperty().get());
        run(() -> again.setBlink(false));
        waitUntil("blinking off", () -> standInLog().contains("rsp-hios: blinking off"));
    }

    @Test
    void configureChangesNameAndIpAsARescanShows() throws Exception {
        scan();
        contextMenu("mach-duplicate-a", "configureMenuItem");
        run(() -> {
            Stage dialog = window(CONFIGURE_TITLE);
            assertEquals("00:80:63:00:00:16", ((TextField) node(dialog, "#macAddressField")).getText());
            ((TextField) node(dialog, "#nameField")).setText("mach-renamed");
            ((TextField) node(dialog, "#ipAddressField")).setText("198.18.0.26");
            button(dialog, "OK").fire();
        });
        assertEquals("The parameters have been changed.", alert().getContentText());
        assertEquals("198.18.0.26", row("mach-renamed").getIpAddress().get());
        answer("OK");

        scan();
        assertEquals("198.18.0.26", row("mach-renamed").getIpAddress().get());
        assertFalse(row("spider-duplicate-b").isDuplicate());
    }

    @Test
    void invalidAddressOrNetmaskIsRefusedAndNothingIsSent() throws Exception {
        scan();
        configure("rsp-hios", "#netmaskField", "255.0.255.0");
        assertEquals("Invalid parameter: check the IP address, the netmask and the gateway.", alert().getContentText());
        answer("OK");
        run(() -> window(CONFIGURE_TITLE).close());
        configure("rsp-hios", "#ipAddressField", "198.18.0.300");
        answer("OK");
        assertFalse(standInLog().contains("rsp-hios: set"));
    }
}
