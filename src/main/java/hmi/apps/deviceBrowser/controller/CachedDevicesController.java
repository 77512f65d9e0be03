/*
 * Fills a list view with the paths of all regular files under the applet cache, relative to the
 * cache folder and sorted, so each entry starts with its device's folder.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

/**
 * Cache: the files of the cached devices' GUIs
 */
public class CachedDevicesController {

    private Stage stage;
    @FXML
    private ListView<String> cacheList;

    void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Lists the files of the cache folder, one folder per device
     */
    public void walkCacheFolder() {
        // Cleared first so that repeated calls do not stack entries; if the cache folder does not
        // exist, the list stays empty.
        cacheList.getItems().clear();
        Path cache = AppletLauncherManager.CACHE_FOLDER;
        if (Files.isDirectory(cache)) {
            // try-with-resources closes the walk stream, which releases its open directory
            // handles.
            try (Stream<Path> files = Files.walk(cache)) {
                files.filter(Files::isRegularFile).map(f -> cache.relativize(f).toString()).sorted()
                        .forEach(cacheList.getItems()::add);
            } catch (IOException ex) {
                // A walk failure appears as a list entry holding its message, not as an alert.
                cacheList.getItems().add(ex.getMessage());
            }
        }
    }

    @FXML
    private void onClose(ActionEvent event) {
        stage.hide();
    }
}
