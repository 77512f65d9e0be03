package hmi.apps.deviceBrowser;

import static hmi.apps.deviceBrowser.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import hmi.apps.deviceBrowser.model.DeviceInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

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

    final Stage[] main = new Stage[1];

    @BeforeAll
    static void devices() throws Exception {
        restartDevices();
    }

    @AfterEach
    void close() throws Exception {
        closeAll();
        Locale.setDefault(Locale.ENGLISH);
    }

    String firstMenu() {
        return ((MenuBar) node(main[0], ".menu-bar")).getMenus().get(0).getText();
    }

    /** Fires the device list's context menu item (GUI, Ping, Telnet, SSH) on the sample device 198.18.0.11 */
    void deviceListContextMenu(String item) throws Exception {
        run(() -> {
            menuItem(main[0], "sampleConfigMenuItem").fire();
            TableView<DeviceInfo> table = node(main[0], 0, "#tableView");
            table.getSelectionModel().select(0);
            table.getContextMenu().getItems().stream().filter(i -> i.getText().equals(item)).findFirst().orElseThrow().fire();
        });
    }

    @Test
    void pingShowsTheAnswerOfTheDeviceInItsWindow() throws Exception {
        startAgreed(main);
        deviceListContextMenu("Ping");
        waitUntil("ping answer", () -> ((TextArea) node(window("Ping 198.18.0.11"), ".text-area")).getText()
                .contains("bytes from 198.18.0.11"));
    }

    @Test
    void theCommandSetInExternalApplicationsIsTheOneThatRuns() throws Exception {
        Path touched = Path.of(MainApplication.USER_DIR, "198.18.0.11");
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
            RadioMenuItem deutsch = (RadioMenuItem) ((Menu) menuItem(main[0], "settingsMenuItem")).getItems().stream()
                    .filter(i -> i instanceof Menu).flatMap(m -> ((Menu) m).getItems().stream())
                    .filter(i -> i.getText().equals("Deutsch")).findFirst().orElseThrow();
            deutsch.fire();
        });
        waitUntil("German menus", () -> firstMenu().equals("Datei"));
        assertEquals("Geräte", fx(() -> ((TabPane) node(main[0], "#tabPane")).getTabs().get(0).getText()));
    }

    @Test
    void tokenModeShowsTheKeys() throws Exception {
        startAgreed(main, "--XtokenMode=true");
        assertEquals("menu.file", fx(this::firstMenu));
    }
}
