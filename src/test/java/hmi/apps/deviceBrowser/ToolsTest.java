/*
 * UI tests that drive the Device Browser through its menus, context menu and dialogs, then check
 * the visible effects: the ping output window, an external command that runs, German texts, a
 * snapshot viewer process, options that persist, addresses handed to the browser, and key names in
 * token mode. Each test starts the application into main, and later steps read main[0] as the main
 * window. The device list steps go through deviceListContextMenu, which first loads the sample
 * configuration. After each test all windows are closed and the default locale is set back to
 * English.
 */
package hmi.apps.deviceBrowser;

import static hmi.apps.deviceBrowser.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import hmi.apps.deviceBrowser.model.DeviceInfo;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ToolsTest {

    /**
     * A one-element array, so the start helpers can fill it in; JUnit creates a new test instance
     * per method, so no main window is carried over from another test.
     */
    final Stage[] main = new Stage[1];

    @BeforeAll
    static void devices() throws Exception {
        restartDevices();
    }

    @AfterEach
    void close() throws Exception {
        closeAll();
        // The tests find items by English texts such as "Ping" and "OK", so the locale is reset
        // whatever the test changed.
        Locale.setDefault(Locale.ENGLISH);
    }

    /**
     * Used to detect the language: "Datei" after the switch to German, "menu.file" in token mode.
     */
    String firstMenu() {
        return ((MenuBar) node(main[0], ".menu-bar")).getMenus().get(0).getText();
    }

    /** Fires the device list's context menu item (GUI, Ping, Telnet, SSH) on the sample device 198.18.0.11 */
    void deviceListContextMenu(String item) throws Exception {
        // All steps run in one call: load the sample configuration, select the first row, then
        // fire the context menu item whose text matches.
        run(() -> {
            menuItem(main[0], "sampleConfigMenuItem").fire();
            TableView<DeviceInfo> table = node(main[0], 0, "#tableView");
            table.getSelectionModel().select(0);
            // The match is on exact text, so an item that is missing or named in another language
            // makes orElseThrow fail the test.
            table.getContextMenu().getItems().stream().filter(i -> i.getText().equals(item)).findFirst().orElseThrow().fire();
        });
    }

    @Test
    void pingShowsTheAnswerOfTheDeviceInItsWindow() throws Exception {
        startAgreed(main);
        deviceListContextMenu("Ping");
        // The ping output grows over time, so the test polls until a reply line for the device
        // appears.
        waitUntil("ping answer", () -> ((TextArea) node(window("Ping 198.18.0.11"), ".text-area")).getText()
                .contains("bytes from 198.18.0.11"));
    }

    @Test
    void theCommandSetInExternalApplicationsIsTheOneThatRuns() throws Exception {
        Path touched = Path.of(MainApplication.USER_DIR, "198.18.0.11");
        // Deleted first, so the file can only have been created during this run.
        Files.deleteIfExists(touched);
        startAgreed(main);
        run(() -> {
            menuItem(main[0], "External applications...").fire();
            Stage external = window("Device Browser - External Applications");
            ((TextField) node(external, "#telnetField")).setText("touch");
            button(external, "OK").fire();
        });
        deviceListContextMenu("Telnet");
        waitUntil("telnet command run", () -> Files.exists(touched));
    }

    @Test
    void languageSwitchShowsGermanTexts() throws Exception {
        startAgreed(main);
        run(() -> {
            // The "Deutsch" item sits in a submenu of the settings menu, so every Menu child is
            // flattened and searched.
            RadioMenuItem deutsch = (RadioMenuItem) ((Menu) menuItem(main[0], "settingsMenuItem")).getItems().stream()
                    .filter(i -> i instanceof Menu).flatMap(m -> ((Menu) m).getItems().stream())
                    .filter(i -> i.getText().equals("Deutsch")).findFirst().orElseThrow();
            deutsch.fire();
        });
        waitUntil("German menus", () -> firstMenu().equals("Datei"));
        assertEquals("Geräte", fx(() -> ((TabPane) node(main[0], "#tabPane")).getTabs().get(0).getText()));
    }

    /** Chooses the file in the GTK file dialog, as a person types its path */
    static void chooseInFileDialog(Path file) throws Exception {
        String dialog = "";
        // Polls every 300 ms for up to 20 s; an empty dialog means no window has matched yet.
        for (long end = System.currentTimeMillis() + 20000; dialog.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(300)) {
            // A search by an empty name lists every visible window. A window is chosen when its
            // title is blank, both dimensions have at least three digits and it is not 1280x900.
            // For example, "Geometry: 800x600" matches and "Geometry: 40x20" does not. If several
            // windows match, the last one wins.
            for (String w : xdotool("search", "--onlyvisible", "--name", "").split("\\s+")) {
                String geometry = xdotool("getwindowgeometry", w);
                if (xdotool("getwindowname", w).isBlank() && geometry.matches("(?s).*Geometry: \\d{3,}x\\d{3,}.*")
                        && !geometry.contains("1280x900")) {
                    dialog = w;
                }
            }
        }
        xdotool("windowfocus", "--sync", dialog);
        // In the GTK file chooser, Ctrl+L opens the location field, where a full path can be
        // typed; Return then accepts it.
        xdotool("key", "ctrl+l");
        xdotool("type", "--delay", "20", file.toString());
        xdotool("key", "Return");
    }

    static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // Standard error is merged into the returned text. The output is read before waitFor, so a
        // full pipe cannot stall the process.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    @Test
    void openSnapshotStartsTheViewerWithTheChosenFile() throws Exception {
        Path snapshot = Files.writeString(Path.of(MainApplication.USER_DIR, "device.snapshot"), "snapshot");
        startAgreed(main, "--XtoolsMenu=true");
        Set<String> started = ConcurrentHashMap.newKeySet();
        // Busy-loops, recording the command line of every descendant process. A short-lived viewer
        // is still caught, and the concurrent set lets the test thread read while this thread
        // adds.
        Thread watcher = new Thread(() -> {
            while (!Thread.interrupted()) {
                ProcessHandle.current().descendants().forEach(p -> p.info().commandLine().ifPresent(started::add));
            }
        });
        watcher.start();
        try {
            // Posted without waiting, because the dialog holds the FX call until a file is chosen,
            // and this thread must stay free to choose it.
            Platform.runLater(() -> menuItem(main[0], "Open snapshot...").fire());
            chooseInFileDialog(snapshot);
            // The spaces on both sides require the path as a whole argument that is followed by
            // more arguments.
            waitUntil("snapshot viewer started", () -> started.stream().anyMatch(c -> c.contains(" -XsnapShot " + snapshot + " ")));
        } finally {
            watcher.interrupt();
        }
    }

    @Test
    void optionsMinimizeWhenAGuiOpensAndHideTheDiscoveryTabAtTheNextStart() throws Exception {
        MainApplication app = startAgreed(main);
        run(() -> {
            menuItem(main[0], "Options...").fire();
            Stage options = window("Device Browser - Options");
            ((CheckBox) node(options, "#minimizeCheckBox")).fire();
            ((CheckBox) node(options, "#discoveryTabCheckBox")).fire();
            button(options, "OK").fire();
        });
        deviceListContextMenu("GUI");
        waitUntil("main window minimized", main[0]::isIconified);
        run(() -> controller(app).closeApplication()); // what Exit does before the program ends
        closeAll();

        Stage[] next = new Stage[1];
        // A second start in the same JVM reads back the saved options, so only one tab is
        // expected.
        start(next);
        waitUntil("main window", next[0]::isShowing);
        assertEquals(1, fx(() -> ((TabPane) node(next[0], "#tabPane")).getTabs().size()));
    }

    @Test
    void helpMenuShowsAboutAndHandsTheHelpPageAndTheLinksToTheBrowser() throws Exception {
        Path browsed = Path.of(MainApplication.USER_DIR, "browsed.txt");
        // Deleted first, so the wait below counts only the three addresses handed over by this
        // test.
        Files.deleteIfExists(browsed);
        startAgreed(main);
        run(() -> menuItem(main[0], "About...").fire());
        assertEquals("Device Browser\nFinds, configures and opens the management of industrial network switches.",
                fx(() -> ((Label) node(window("About"), ".label")).getText()));
        run(() -> {
            button(window("About"), "OK").fire();
            for (String item : List.of("deviceBrowserHelpMenuItem", "companyUrlMenuItem", "industrialHivisionMenu")) {
                menuItem(main[0], item).fire();
            }
        });
        // Passes only once exactly three lines are present, one for each item fired above.
        waitUntil("three addresses browsed", () -> Files.exists(browsed) && Files.readAllLines(browsed).size() == 3);
        List<String> addresses = Files.readAllLines(browsed);
        assertTrue(addresses.containsAll(List.of("http://www.vendor.example", "http://www.vendor-product.example")));
        String helpPage = addresses.stream().filter(a -> a.startsWith("file:")).findFirst().orElseThrow();
        // The file behind the file: address must have the same content as the packaged help page.
        assertEquals(new String(getClass().getResourceAsStream("/help/index.html").readAllBytes()),
                Files.readString(Path.of(URI.create(helpPage))));
    }

    @Test
    void tokenModeShowsTheKeys() throws Exception {
        startAgreed(main, "--XtokenMode=true");
        // Token mode shows resource keys instead of translated texts.
        assertEquals("menu.file", fx(this::firstMenu));
    }
}
