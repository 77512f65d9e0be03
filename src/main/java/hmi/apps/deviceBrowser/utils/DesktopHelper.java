/*
 * Opens a URI on a new thread, through the AWT desktop browse action where it is supported and
 * otherwise by starting xdg-open. A failure shows an error alert naming the URI.
 */
package hmi.apps.deviceBrowser.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.scene.control.Alert;

/**
 * Opens addresses in the browser of the desktop, else with xdg-open
 */
public final class DesktopHelper {

    private DesktopHelper() {
    }

    public static void browse(URI uri) {
        new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(uri);
                } else {
                    // Only the start of the process is checked; its exit status is never read.
                    new ProcessBuilder("xdg-open", uri.toString()).inheritIO().start();
                }
            } catch (IOException | RuntimeException ex) {
                AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"),
                        uri.toString());
            }
        }).start();
    }
}
