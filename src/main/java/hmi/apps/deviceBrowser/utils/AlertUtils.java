package hmi.apps.deviceBrowser.utils;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Alerts of the application
 */
public final class AlertUtils {

    private AlertUtils() {
    }

    /**
     * Shows an alert on the FX thread, whatever thread calls it
     */
    public static void showAlert(Alert.AlertType type, String title, String message) {
        if (!Platform.isFxApplicationThread()) {
            // Posts itself to the FX thread and returns at once, so the caller never waits for the
            // alert.
            Platform.runLater(() -> showAlert(type, title, message));
            return;
        }
        Alert alert = new Alert(type, message);
        alert.setTitle(title);
        alert.setHeaderText(null);
        // show does not block, unlike showConfirmationAlert.
        alert.show();
    }

    /**
     * Shows a confirmation and waits for its answer; to be called on the FX thread
     *
     * @return the button chosen
     */
    public static Optional<ButtonType> showConfirmationAlert(String title, String message, ButtonType... buttons) {
        // showAndWait blocks the FX thread until the user answers.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, buttons);
        alert.setTitle(title);
        alert.setHeaderText(null);
        return alert.showAndWait();
    }
}
