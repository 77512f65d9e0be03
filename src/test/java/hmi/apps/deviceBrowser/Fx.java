package hmi.apps.deviceBrowser;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.javafx.application.ParametersImpl;

import hmi.apps.deviceBrowser.controller.MainWindowController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Drives the program as a person does, on the FX thread: starts it as MainApplication is started, finds its windows,
 * menu items and alerts. The stand-in devices of the test network are started once (stubs/testnet.sh).
 */
public final class Fx {

    /**
     * Set by the build. Without it the project root is taken to be two levels up.
     */
    public static final Path BASEDIR = Path.of(System.getProperty("basedir", "../.."));
    public static final Path PROPERTY_FILE = Path.of(MainApplication.USER_DIR, "deviceBrowser.properties");
    private static boolean testNetworkUp;

    static {
        // English, so alert texts and button labels match the strings the tests compare.
        Locale.setDefault(Locale.ENGLISH);
        // Without this, closeAll closing the last window would end the FX runtime, and later tests
        // could not open a stage.
        Platform.setImplicitExit(false);
        // Runs once per JVM, as this static block does. A second startup would throw.
        Platform.startup(() -> { });
    }

    private Fx() {
    }

    /** (Re)starts the test network with the stand-in devices as the list file has them */
    public static synchronized void restartDevices() throws Exception {
        // Brought up again on every call. The test fails unless the script ends with exit code 0
        // within 60 seconds.
        Process p = new ProcessBuilder(BASEDIR.resolve("stubs/testnet.sh").toString(), "up").inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, "stubs/testnet.sh up");
        // The shutdown hook is registered only once. It takes the network down when the JVM exits.
        if (!testNetworkUp) {
            testNetworkUp = true;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder(BASEDIR.resolve("stubs/testnet.sh").toString(), "down").start().waitFor();
                } catch (Exception ex) {
                    // nothing left to do
                }
            }));
        }
    }

    public static String standInLog() throws Exception {
        return Files.readString(BASEDIR.resolve("target/stand-in.log"));
    }

    /**
     * Runs the action on the FX thread and waits up to 60 seconds. Anything it throws, assertion
     * errors included, comes back wrapped in an ExecutionException. Called on the FX thread, it
     * only times out, since the action cannot run before the caller returns.
     */
    public static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    public interface Action {
        void run() throws Exception;
    }

    public static void run(Action action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /** Waits until the condition, read on the FX thread, holds */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 30 seconds. The condition is read on the FX thread every 100 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Starts the program as MainApplication is started, with no settings file unless one is left */
    public static MainApplication start(Stage[] mainStage, String... args) throws Exception {
        MainApplication app = new MainApplication();
        // Registers the arguments as a launch would, so getParameters works inside start.
        ParametersImpl.registerParameters(app, new ParametersImpl(args));
        run(() -> {
            mainStage[0] = new Stage();
            try {
                app.start(mainStage[0]);
            } catch (Exception ex) {
                // start declares a checked exception, and the action passed to run must rethrow
                // it.
                throw new IllegalStateException(ex);
            }
        });
        return app;
    }

    /** Starts the program from no settings and agrees to the license agreement */
    public static MainApplication startAgreed(Stage[] mainStage, String... args) throws Exception {
        // With no settings file the license agreement is shown first.
        Files.deleteIfExists(PROPERTY_FILE);
        MainApplication app = start(mainStage, args);
        run(() -> ((Button) node(controller(app).getLicenseAgreementStage(), "#agreeButton")).fire());
        waitUntil("main window", mainStage[0]::isShowing);
        return app;
    }

    public static MainWindowController controller(MainApplication app) throws Exception {
        // The controller is a private field, read through reflection.
        Field f = MainApplication.class.getDeclaredField("mainWindowController");
        f.setAccessible(true);
        return (MainWindowController) f.get(app);
    }

    /** The showing window of the given title */
    public static Stage window(String title) {
        // Null when no showing stage has that title. If several do, the first in window order is
        // returned.
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                .findFirst().orElse(null);
    }

    public static Button button(Stage stage, String text) {
        return (Button) stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> text.equals(((Labeled) b).getText())).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Stage stage, String selector) {
        // Null when nothing matches. The unchecked cast fails where the result is used.
        return (T) stage.getScene().getRoot().lookup(selector);
    }

    /** The node of the given tab of the main window (0 devices, 1 discovery) */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Stage mainStage, int tab, String selector) {
        // Looks only inside the content of that tab.
        return (T) ((TabPane) node(mainStage, "#tabPane")).getTabs().get(tab).getContent().lookup(selector);
    }

    /** The menu item of the main window with the given fx:id or text */
    public static MenuItem menuItem(Stage mainStage, String id) {
        MenuBar bar = (MenuBar) mainStage.getScene().getRoot().lookup(".menu-bar");
        return bar.getMenus().stream().flatMap(m -> find(m, id)).findFirst().orElseThrow();
    }

    private static Stream<MenuItem> find(MenuItem item, String id) {
        // Matches fx:id or text and descends into submenus. The first match in menu order wins.
        Stream<MenuItem> self = id.equals(item.getId()) || id.equals(item.getText()) ? Stream.of(item) : Stream.empty();
        return item instanceof Menu ? Stream.concat(self, ((Menu) item).getItems().stream().flatMap(i -> find(i, id))) : self;
    }

    /** Waits for an alert and returns its dialog pane */
    public static DialogPane alert() throws Exception {
        waitUntil("an alert", () -> alertPane() != null);
        return fx(Fx::alertPane);
    }

    private static DialogPane alertPane() {
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
    }

    /** Answers the showing alert with the button of the given text */
    public static void answer(String buttonText) throws Exception {
        DialogPane pane = alert();
        // Taken before the button fires, so the wait below follows the alert's own window.
        Window window = fx(() -> pane.getScene().getWindow());
        run(() -> {
            ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getText().equals(buttonText)).findFirst().orElseThrow();
            ((Button) pane.lookupButton(type)).fire();
        });
        waitUntil("alert closed", () -> !window.isShowing());
    }

    /** Closes every window */
    public static void closeAll() throws Exception {
        // Copied first, because closing a stage removes it from the window list being streamed.
        run(() -> Window.getWindows().stream().filter(w -> w instanceof Stage).toList().forEach(w -> ((Stage) w).close()));
    }
}
