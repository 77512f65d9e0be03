/*
 * Copies the bundled help page into a new temporary file and hands its file URI to DesktopHelper,
 * which opens it in the browser.
 */
package hmi.apps.deviceBrowser.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javafx.scene.control.Alert;

/**
 * Help system: the help page which ships with the program, opened in the browser
 */
public final class HelpUtils {

    private HelpUtils() {
    }

    public static void openHelpSystem() {
        try (InputStream in = HelpUtils.class.getResourceAsStream("/help/index.html")) {
            Path page = Files.createTempFile("deviceBrowserHelp", ".html");
            // REPLACE_EXISTING is needed because createTempFile has already created the file,
            // which the copy would otherwise refuse to overwrite; each call makes a new temporary
            // file.
            Files.copy(in, page, StandardCopyOption.REPLACE_EXISTING);
            DesktopHelper.browse(page.toUri());
        } catch (IOException ex) {
            AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"), ex.getMessage());
        }
    }
}
