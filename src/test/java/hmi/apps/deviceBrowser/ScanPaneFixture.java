/*
 * Base for the tests that use the discovery tab. Before each test it restarts the test network,
 * starts the program from no settings with the license agreed, and picks the hmi0 interface. After
 * each test it stops the launched applets and closes every window. Its helpers work on the table
 * in tab 1: scan, row lookup by sysName, firing a context menu item on chosen rows, and filling
 * one configure field.
 */
package hmi.apps.deviceBrowser;

import static hmi.apps.deviceBrowser.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import hmi.apps.deviceBrowser.controller.ScanPaneController.Device;
import hmi.network.hidiscovery.v2.CaptureDevice;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * The program started and agreed, with the stand-in devices restarted and hmi0 chosen in the discovery tab.
 */
abstract class ScanPaneFixture {

    static final String CONFIGURE_TITLE = "Device Browser - Configure";

    final Stage[] main = new Stage[1];
    MainApplication app;

    @BeforeEach
    void startProgram() throws Exception {
        restartDevices();
        app = startAgreed(main);
        run(() -> {
            ComboBox<CaptureDevice> interfaces = node(main[0], 1, "#networkInterfaceComboBox");
            // Picks the interface whose text starts with "hmi0 "; if there is none, the combo box
            // is left unchanged.
            interfaces.getItems().stream().filter(d -> d.toString().startsWith("hmi0 ")).forEach(interfaces::setValue);
        });
    }

    @AfterEach
    void close() throws Exception {
        // Stops the launched applets before the windows are closed.
        app.getAppletLauncherManager().stopAll();
        closeAll();
    }

    TableView<Device> table() {
        return node(main[0], 1, "#tableView");
    }

    /** Scans through the scan pane and returns the rows as the table shows them */
    List<Device> scan() throws Exception {
        run(() -> {
            // The table is cleared first, so the wait below sees only rows from this scan.
            table().getItems().clear();
            ((Button) node(main[0], 1, "#scanButton")).fire();
        });
        // The test network has exactly eight devices, so the scan counts as finished at eight
        // rows.
        waitUntil("scan result", () -> table().getItems().size() == 8);
        // A copy is returned, so later scans do not change the list the test holds.
        return fx(() -> List.copyOf(table().getItems()));
    }

    Device row(String sysName) throws Exception {
        // Throws if no row has that sysName.
        return fx(() -> table().getItems().stream().filter(d -> d.getSysName().get().equals(sysName)).findFirst().orElseThrow());
    }

    /** Selects the devices and fires the context menu item of the given fx:id */
    void contextMenu(String itemId, String... sysNames) throws Exception {
        // Rows are looked up here, outside run. row calls fx, and calling it inside run would make
        // the FX thread wait for a task queued behind itself until the 60-second timeout.
        List<Device> devices = new ArrayList<>();
        for (String sysName : sysNames) {
            devices.add(row(sysName));
        }
        run(() -> {
            table().getSelectionModel().clearSelection();
            devices.forEach(table().getSelectionModel()::select);
            MenuItem item = table().getContextMenu().getItems().stream().filter(i -> itemId.equals(i.getId())).findFirst().orElseThrow();
            item.fire();
        });
    }

    /**
     * Opens the configure dialog for one device, sets one field and presses OK; the caller handles
     * the resulting alert.
     */
    void configure(String sysName, String field, String value) throws Exception {
        contextMenu("configureMenuItem", sysName);
        run(() -> {
            ((TextField) node(window(CONFIGURE_TITLE), field)).setText(value);
            button(window(CONFIGURE_TITLE), "OK").fire();
        });
    }
}
