/*
 * Tests opening devices, whose windows are AWT frames titled with " - " and the host. A device can
 * be opened from the device list's context menu, from a tile, or from the discovery tab with
 * open-and-add. The tests check the open mark, the calls counter and the sort by calls, reuse of a
 * cached archive, the cache dialog, and the error for an address where no device answers.
 */
package hmi.apps.deviceBrowser;

import static hmi.apps.deviceBrowser.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import hmi.apps.deviceBrowser.model.DeviceInfo;

import java.awt.EventQueue;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;

class GuiTest extends ScanPaneFixture {

    /**
     * Searches the model's list by address and returns null when the device is not listed.
     */
    DeviceInfo device(String address) {
        return app.getNetworkConfig().getDeviceList().stream().filter(d -> d.getAddress().equals(address)).findFirst().orElse(null);
    }

    /**
     * A device window is recognised as a showing AWT frame whose title ends with " - " and the
     * host.
     */
    static boolean windowShows(String host) {
        return Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && f.getTitle().endsWith(" - " + host));
    }

    @Test
    void openFromTheDeviceListMarksItOpenCountsItAndASecondOpenUsesTheCache() throws Exception {
        run(() -> menuItem(main[0], "sampleConfigMenuItem").fire());
        run(() -> {
            // The item is selected and then fired, so its action runs with the table view chosen.
            RadioMenuItem table = (RadioMenuItem) menuItem(main[0], "tableViewItem");
            table.setSelected(true);
            table.fire();
        });
        TableView<DeviceInfo> table = fx(() -> node(main[0], 0, "#tableView"));
        waitUntil("sample devices", () -> table.getItems().size() == 5);
        run(() -> {
            table.getSelectionModel().select(device("http://198.18.0.12"));
            // The first context menu item opens the selected device.
            table.getContextMenu().getItems().get(0).fire();
        });
        waitUntil("open mark", () -> device("http://198.18.0.12").openProperty().get());
        assertTrue(windowShows("198.18.0.12"));
        assertEquals(1, device("http://198.18.0.12").callsProperty().get());
        // After one open the device has one call while the others have none, so the sort by calls
        // moves it to the top.
        waitUntil("sorted by calls", () -> table.getItems().get(0).getAddress().equals("http://198.18.0.12"));

        // Frames are disposed on the AWT event thread; closing the window must clear the open
        // mark.
        EventQueue.invokeAndWait(() -> Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).forEach(Frame::dispose));
        waitUntil("open mark cleared", () -> !device("http://198.18.0.12").openProperty().get());

        Path archive = AppletLauncherManager.CACHE_FOLDER.resolve("198.18.0.12/device-applet.jar");
        // The archive's time is set to zero. If it is still zero after the second open, the cached
        // file was used and not downloaded again.
        Files.setLastModifiedTime(archive, FileTime.fromMillis(0));
        run(() -> {
            RadioMenuItem tiles = (RadioMenuItem) menuItem(main[0], "tileViewItem");
            tiles.setSelected(true);
            tiles.fire();
            ((Button) ((GridPane) node(main[0], 0, "#mainPane")).getChildren().get(0)).fire();
        });
        waitUntil("second open", () -> device("http://198.18.0.12").callsProperty().get() == 2);
        assertEquals(0, Files.getLastModifiedTime(archive).toMillis());

        run(() -> menuItem(main[0], "Cache...").fire());
        // The cache dialog lists the archive by its path under the cache folder.
        assertTrue(fx(() -> ((ListView<?>) node(window("Device Browser - Cache"), "#cacheList")).getItems()
                .contains("198.18.0.12/device-applet.jar")));
    }

    @Test
    void openAndAddFromDiscoveryAddsTheDevice() throws Exception {
        scan();
        contextMenu("openAndAddMenuItem", "rsp-hios");
        waitUntil("added and open", () -> device("http://198.18.0.11") != null && device("http://198.18.0.11").openProperty().get());
        assertEquals("RSP 35", device("http://198.18.0.11").productNameProperty().get());
        assertTrue(windowShows("198.18.0.11"));
    }

    @Test
    void anAddressWithNoDeviceGivesAnError() throws Exception {
        // The fixture loads no sample list, so this device is the only tile.
        run(() -> app.getNetworkConfig().addDevice(new DeviceInfo("http://198.18.0.99", "none", "device.png", 0)));
        waitUntil("tile", () -> ((GridPane) node(main[0], 0, "#mainPane")).getChildren().size() == 1);
        run(() -> ((Button) ((GridPane) node(main[0], 0, "#mainPane")).getChildren().get(0)).fire());
        assertEquals("The device http://198.18.0.99 cannot be reached.", alert().getContentText());
        // The loading panel is hidden again after the error.
        waitUntil("load panel gone", () -> !node(main[0], 0, ".loadPanel").isVisible());
    }
}
