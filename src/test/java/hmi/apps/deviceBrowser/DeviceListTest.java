/*
 * Tests the device list: saving and reopening through the recent-files menu, the prompt on unsaved
 * changes, files that cannot be loaded, importing a .cfg file, a missing file, deleting all
 * devices, and the model's add and sort rules. Before each test the program is started from no
 * settings, the license is agreed and the sample configuration of five devices is loaded, so most
 * tests first wait for five table rows. openRecent puts a path at the top of the file history,
 * rebuilds the recent menu and fires its first item.
 */
package hmi.apps.deviceBrowser;

import static hmi.apps.deviceBrowser.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import hmi.apps.deviceBrowser.model.DeviceInfo;
import hmi.apps.deviceBrowser.model.NetworkConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Menu;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeviceListTest {

    /**
     * A one-element array lets startAgreed hand back the Stage it creates inside a lambda run on
     * the FX thread.
     */
    private final Stage[] main = new Stage[1];
    private MainApplication app;

    @BeforeEach
    void startProgram() throws Exception {
        app = startAgreed(main);
        run(() -> menuItem(main[0], "sampleConfigMenuItem").fire());
    }

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    /**
     * Counts the rows of the table on the device tab (tab 0). It must run on the FX thread, so
     * callers go through waitUntil or fx.
     */
    private int tableRows() {
        return ((TableView<?>) node(main[0], 0, "#tableView")).getItems().size();
    }

    private void openRecent(String path) throws Exception {
        run(() -> {
            app.insertIntoFileHistory(path);
            controller(app).updateRecentOpenedItems();
        });
        // Queued without waiting, so the test thread stays free to answer any alert that opening
        // the file raises.
        Platform.runLater(() -> ((Menu) menuItem(main[0], "openRecentMenu")).getItems().get(0).fire());
    }

    @Test
    void savedListOpensAgainWithItsDevicesAndUnsavedChangesAreAsked() throws Exception {
        waitUntil("sample devices", () -> tableRows() == 5);
        // A freshly loaded list starts unmodified, which is why no save question comes before the
        // reopen.
        assertFalse(app.getNetworkConfig().isModified());
        String path = Path.of(MainApplication.USER_DIR, "saved.dbx").toString();
        run(() -> app.storeNetworkConfig(path));
        // Storing the list gives the main window the file's name as its title.
        assertEquals("Device Browser - saved.dbx", fx(main[0]::getTitle));

        run(() -> menuItem(main[0], "deleteAllDevices").fire());
        assertTrue(app.getNetworkConfig().isModified());
        openRecent(path);
        answer("Don't save");
        waitUntil("saved devices back", () -> tableRows() == 5);
        // The first device's address and product name come from the reopened file, not from the
        // emptied list.
        assertEquals("http://198.18.0.11", app.getNetworkConfig().getDeviceList().get(0).getAddress());
        assertEquals("RSP 35", app.getNetworkConfig().getDeviceList().get(0).productNameProperty().get());
        assertFalse(app.getNetworkConfig().isModified());
    }

    @Test
    void listThatCannotBeLoadedLeavesTheOpenListAndItsFile() throws Exception {
        waitUntil("sample devices", () -> tableRows() == 5);
        String path = Path.of(MainApplication.USER_DIR, "kept.dbx").toString();
        run(() -> app.storeNetworkConfig(path));
        Path damaged = Path.of(MainApplication.USER_DIR, "damaged.dbx");
        // The only device has an empty calls attribute, and the alert check below shows that the
        // program refuses to load such a file.
        Files.writeString(damaged, "<networkConfig><device address=\"http://198.18.0.11\" calls=\"\"/></networkConfig>");
        openRecent(damaged.toString());
        assertTrue(alert().getContentText().startsWith("The device list cannot be loaded:"));
        answer("OK");
        // Save writes to the current file. Reading kept.dbx back with five devices shows that the
        // failed load changed neither the open list nor the current file.
        run(() -> menuItem(main[0], "Save").fire());
        NetworkConfig saved = new NetworkConfig();
        saved.loadNetworkConfig(path);
        assertEquals(5, saved.getDeviceList().size());
    }

    @Test
    void cancelKeepsTheModifiedList() throws Exception {
        run(() -> app.getNetworkConfig().addDevice(new DeviceInfo("http://198.18.0.99", "X", "device.png", 0)));
        Platform.runLater(() -> menuItem(main[0], "sampleConfigMenuItem").fire());
        answer("Cancel");
        // Six devices means the five sample devices plus the added one: Cancel stopped the sample
        // load.
        assertEquals(6, app.getNetworkConfig().getDeviceList().size());
        assertTrue(app.getNetworkConfig().isModified());
    }

    @Test
    void hiView10ConfigIsImported() throws Exception {
        Path cfg = Path.of(MainApplication.USER_DIR, "HiView.cfg");
        Files.writeString(cfg, "device.1.address=198.18.0.11\ndevice.1.product=RSP 35\n"
                + "device.2.address=http://198.18.0.12\ndevice.2.product=RS20\n");
        openRecent(cfg.toString());
        // An alert comes up before the import and must be acknowledged first.
        answer("OK");
        waitUntil("imported devices", () -> tableRows() == 2);
        assertEquals("Device Browser - Imported HiView 01.0.00 Config", fx(main[0]::getTitle));
        assertEquals("http://198.18.0.11", app.getNetworkConfig().getDeviceList().get(0).getAddress());
    }

    @Test
    void missingRecentFileGivesFileNotFound() throws Exception {
        // The path is never written, so the recent entry points at no file.
        openRecent(Path.of(MainApplication.USER_DIR, "gone.dbx").toString());
        assertEquals("The file was not found.", alert().getContentText());
    }

    @Test
    void deleteAllEmptiesBothViews() throws Exception {
        // The tile grid has one child per device, so five children means the sample list is shown.
        waitUntil("tiles", () -> ((GridPane) node(main[0], "#mainPane")).getChildren().size() == 5);
        run(() -> menuItem(main[0], "deleteAllDevices").fire());
        waitUntil("empty views", () -> ((GridPane) node(main[0], "#mainPane")).getChildren().isEmpty());
        assertEquals(0, fx(this::tableRows));
    }

    /**
     * Works on the model alone, with no windows. addDevice leaves out C because its address is
     * already listed, and sortDevices puts 7 calls before 1.
     */
    @Test
    void addDeviceLeavesOutListedAddressesAndSortPutsMostOpenedFirst() {
        NetworkConfig config = new NetworkConfig();
        DeviceInfo rarely = new DeviceInfo("http://198.18.0.11", "A", "device.png", 1);
        DeviceInfo often = new DeviceInfo("http://198.18.0.12", "B", "device.png", 7);
        config.addDevice(rarely);
        config.addDevice(often);
        config.addDevice(new DeviceInfo("http://198.18.0.11", "C", "device.png", 0));
        config.sortDevices();
        assertEquals(List.of(often, rarely), config.getDeviceList());
    }
}
