/*
 * Checks start-up and stored settings across two starts. The first start, with no settings file,
 * shows the license agreement with the main window hidden, and agreeing shows the main window. The
 * test then chooses the table view, a ping command and the hmi0 interface, adds two history
 * entries and stores the settings. The second start, without deleting the file, must skip the
 * license agreement and read every one of those settings back.
 */
package hmi.apps.deviceBrowser;

import static hmi.apps.deviceBrowser.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import hmi.network.hidiscovery.v2.CaptureDevice;

import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest {

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    @Test
    void licenseAgreementFirstThenMainWindowAndSettingsReadBackAtNextStart() throws Exception {
        restartDevices();
        // With no settings file the license has not been agreed, so it is asked for.
        Files.deleteIfExists(PROPERTY_FILE);
        Stage[] main = new Stage[1];
        MainApplication app = start(main);
        assertNotNull(fx(() -> window("License agreement")));
        assertFalse(fx(main[0]::isShowing));

        run(() -> button(window("License agreement"), "Agree").fire());
        waitUntil("main window", main[0]::isShowing);

        // View > Table, a ping command in External applications, the discovery interface hmi0
        run(() -> {
            RadioMenuItem table = (RadioMenuItem) menuItem(main[0], "tableViewItem");
            table.setSelected(true);
            table.fire();
        });
        run(() -> menuItem(main[0], "External applications...").fire());
        run(() -> {
            Stage external = window("Device Browser - External Applications");
            ((TextField) node(external, "#pingField")).setText("ping -c 1");
            button(external, "OK").fire();
        });
        run(() -> {
            // Looked up in the whole main scene, not in a tab.
            ComboBox<CaptureDevice> interfaces = node(main[0], "#networkInterfaceComboBox");
            interfaces.getItems().stream().filter(d -> d.toString().startsWith("hmi0 ")).forEach(interfaces::setValue);
        });
        // Entries are added oldest first, so the history read back later has newer.dbx first.
        app.insertIntoFileHistory("older.dbx");
        app.insertIntoFileHistory("newer.dbx");
        // Writes the settings file, which the Properties check below reads directly.
        run(app::storeApplicationParameter);
        closeAll();

        Properties p = new Properties();
        p.load(Files.newBufferedReader(PROPERTY_FILE));
        assertEquals("true", p.getProperty("licenseAgreed"));

        Stage[] next = new Stage[1];
        // The settings file is left in place, so this start reads it.
        MainApplication again = start(next);
        waitUntil("main window without the license agreement", next[0]::isShowing);
        assertNull(fx(() -> window("License agreement")));
        assertTrue(fx(() -> ((RadioMenuItem) menuItem(next[0], "tableViewItem")).isSelected()));
        assertEquals("ping -c 1", again.getStartUtilities().getPingCmd());
        assertEquals(List.of("newer.dbx", "older.dbx"), List.copyOf(again.getFileHistory()));
        assertEquals("hmi0 198.18.0.1/24", fx(() -> controller(again).getSelectedCaptureDevice().toString()));
        // The main window still has both tabs, devices and discovery.
        assertEquals(2, fx(() -> ((TabPane) node(next[0], "#tabPane")).getTabs().size()));
    }
}
