/*
 * Tests the discovery tab against the test network. It covers the scan result's order and fields,
 * marking devices that share an IP address, the context menu with no selection, blinking, changing
 * a device's parameters, and refusing bad parameters. The fixture starts the program with the hmi0
 * interface chosen, and each scan waits for all eight devices.
 */
package hmi.apps.deviceBrowser;

import static hmi.apps.deviceBrowser.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import hmi.apps.deviceBrowser.controller.ScanPaneController.Device;

import java.util.List;

import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class DiscoveryTest extends ScanPaneFixture {

    @Test
    void scanFindsTheStandInDevicesSortedByIpAndMarksTheSharedIp() throws Exception {
        List<Device> rows = scan();
        assertEquals("0.0.0.0", rows.get(0).getIpAddress().get());
        assertEquals("198.18.0.11", rows.get(1).getIpAddress().get());
        assertEquals("255.255.255.0", rows.get(1).getSubnet().get());
        assertEquals("HiOS-3S-09.0.00", rows.get(1).getSoftwareVersion().get());
        assertEquals("fe80:0:0:0:280:63ff:fe00:11", rows.get(1).getIPv6Address().get());
        // Only rows at the shared address are flagged as duplicates; the sysName is the failure
        // message so a wrong row can be identified.
        for (Device d : rows) {
            assertEquals(d.getIpAddress().get().equals("198.18.0.16"), d.isDuplicate(), d.getSysName().get());
        }
        assertFalse(row("octopus-readonly").discModeProperty().get());
    }

    @Test
    void contextMenuWithNoRowSelectedOffersNothing() throws Exception {
        scan();
        run(() -> {
            table().getSelectionModel().clearSelection();
            // The menu is really shown before its items are checked, and it is hidden again at the
            // end of the same FX task.
            table().getContextMenu().show(main[0]);
            for (MenuItem item : table().getContextMenu().getItems()) {
                assertTrue(item.isDisable(), item.getId());
            }
            table().getContextMenu().hide();
        });
    }

    @Test
    void blinkTickMakesTheDeviceBlinkAndUntickStopsIt() throws Exception {
        scan();
        Device rsp = row("rsp-hios");
        run(() -> rsp.setBlink(true));
        // The change counts only once the device itself logs it.
        waitUntil("blinking on", () -> standInLog().contains("rsp-hios: blinking on"));
        // A fresh scan replaces the rows, so the blink tick on the new row must come from the
        // device's report.
        scan();
        Device again = row("rsp-hios");
        assertTrue(again.blinkProperty().get());
        run(() -> again.setBlink(false));
        waitUntil("blinking off", () -> standInLog().contains("rsp-hios: blinking off"));
    }

    @Test
    void configureChangesNameAndIpAsARescanShows() throws Exception {
        scan();
        // The configure dialog opens already filled with the device's MAC address.
        contextMenu("configureMenuItem", "mach-duplicate-a");
        run(() -> {
            Stage dialog = window(CONFIGURE_TITLE);
            assertEquals("00:80:63:00:00:16", ((TextField) node(dialog, "#macAddressField")).getText());
            ((TextField) node(dialog, "#nameField")).setText("mach-renamed");
            ((TextField) node(dialog, "#ipAddressField")).setText("198.18.0.26");
            button(dialog, "OK").fire();
        });
        assertEquals("The parameters have been changed.", alert().getContentText());
        // The row shows the new name and address even before the alert is answered.
        assertEquals("198.18.0.26", row("mach-renamed").getIpAddress().get());
        answer("OK");

        // After a rescan the device reports its new values, and its former partner at the shared
        // address is no longer a duplicate.
        scan();
        assertEquals("198.18.0.26", row("mach-renamed").getIpAddress().get());
        assertFalse(row("spider-duplicate-b").isDuplicate());
    }

    @Test
    void invalidAddressOrNetmaskIsRefusedAndNothingIsSent() throws Exception {
        scan();
        // A netmask whose one bits are not contiguous is refused.
        configure("rsp-hios", "#netmaskField", "255.0.255.0");
        assertEquals("Invalid parameter: check the IP address, the netmask and the gateway.", alert().getContentText());
        answer("OK");
        // A refused dialog stays open, so it is closed before the second attempt.
        run(() -> window(CONFIGURE_TITLE).close());
        // An octet above 255 is refused too; the log then shows that neither attempt sent a set
        // request.
        configure("rsp-hios", "#ipAddressField", "198.18.0.300");
        answer("OK");
        assertFalse(standInLog().contains("rsp-hios: set"));
    }
}
