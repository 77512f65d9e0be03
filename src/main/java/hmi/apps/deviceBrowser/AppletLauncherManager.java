/*
 * Fetches a device's start page on a background thread, finds its first applet tag, stores the
 * named archive in a cache folder per host, and then opens the applet in a Swing frame. The work
 * moves across three threads. The loader thread does the network and file work. The FX thread
 * stops the load panel and calls the WindowListener. The AWT event thread builds and runs the
 * frame. Open frames are kept in a shared list so that stopAll can dispose them together, and each
 * frame removes itself from that list when it closes.
 */
package hmi.apps.deviceBrowser;

import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.model.DeviceInfo;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.swing.JFrame;

/**
 * Opens the management GUI of devices: the applet which the device's start page names. The applet archive is kept
 * in the cache folder, one folder per device, and fetched only when it is not there yet. Each applet runs in a window
 * of its own, as an applet viewer does.
 */
@SuppressWarnings("removal")
public class AppletLauncherManager {

    /** cache of the applet archives */
    public static final Path CACHE_FOLDER = Path.of(MainApplication.USER_DIR, "cache");

    /**
     * Connect timeout and read timeout in milliseconds, applied to each request that read makes.
     */
    private static final int TIMEOUT_MSEC = 5000;

    /**
     * Group 1 holds the attribute text of the tag and group 2 its body; DOTALL lets a tag span
     * lines, and the lazy body stops at the first closing tag.
     */
    private static final Pattern APPLET = Pattern.compile("<applet\\s([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Only double-quoted values match, so an attribute written as name=value without quotes is
     * ignored.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
    /**
     * Matches only when name comes before value and both are double-quoted; other param forms are
     * skipped.
     */
    private static final Pattern PARAM = Pattern.compile("<param\\s+name\\s*=\\s*\"([^\"]*)\"\\s+value\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Written on the AWT event thread by openWindow and by the close handler, and read by stopAll;
     * the copy-on-write list lets a close handler remove its frame while stopAll is iterating.
     */
    private final List<Window> windows = new CopyOnWriteArrayList<>();

    /**
     * Opens the GUI of a device
     *
     * @param address
     *            bare address (IPv6 in brackets) or URL of the device
     * @param loadPanel
     *            panel shown while the GUI is loaded; its cancel button cancels the launch
     * @param windowListener
     *            listener of the GUI window, called on the FX thread
     * @param addDevice
     *            <code>true</code> if the device is to be added to the device list
     */
    public void startAppletLauncher(String address, LoadPanel loadPanel, WindowListener windowListener, boolean addDevice) {
        // Set by the load panel's cancel button; the loader checks it only after the archive is
        // fetched, and the error path checks it to stay silent after a cancel.
        AtomicBoolean cancelled = new AtomicBoolean();
        loadPanel.setListener(() -> cancelled.set(true));
        loadPanel.start();
        Thread loader = new Thread(() -> {
            try {
                URL url = new URL(address.contains("://") ? address : "http://" + address);
                URL startPage = new URL(url, "/");
                // ISO-8859-1 maps every byte to one char, so decoding cannot fail, whatever
                // charset the page really uses.
                String page = new String(read(startPage), StandardCharsets.ISO_8859_1);
                Matcher applet = APPLET.matcher(page);
                // Only the first applet tag of the page is used.
                if (!applet.find()) {
                    throw new IOException("No applet on " + startPage);
                }
                // Attribute and parameter names are lowercased so that lookups here and in the
                // stub's getParameter ignore case; a repeated name keeps its last value.
                Map<String, String> attributes = new HashMap<>();
                for (Matcher m = ATTRIBUTE.matcher(applet.group(1)); m.find();) {
                    attributes.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2));
                }
                Map<String, String> parameters = new HashMap<>();
                for (Matcher m = PARAM.matcher(applet.group(2)); m.find();) {
                    parameters.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2));
                }
                Matcher title = TITLE.matcher(page);
                // Without a title, the host stands in as the product name.
                String product = title.find() ? title.group(1).trim() : url.getHost();
                String archiveName = attributes.get("archive");
                // The host names the folder, with brackets and colons replaced so IPv6 hosts give
                // a valid name, e.g. [fe80::1] becomes _fe80__1_.
                Path folder = CACHE_FOLDER.resolve(url.getHost().replaceAll("[\\[\\]:]", "_"));
                Path archive = folder.resolve(archiveName).normalize();
                // normalize folds .. segments, so an archive name such as ../x.jar ends up outside
                // the device folder and is refused here.
                if (!archive.startsWith(folder)) {
                    throw new IOException("Archive outside the cache folder: " + archiveName);
                }
                // An archive already in the cache is used as it is and is never fetched again;
                // deleting the file forces a new download.
                if (!Files.exists(archive)) {
                    // The archive name may contain subfolders, so the archive's own parent is
                    // created, not just the device folder.
                    Files.createDirectories(archive.getParent());
                    Files.write(archive, read(new URL(startPage, archiveName)));
                }
                // A cancel during the download still leaves the archive in the cache; only the
                // window is skipped.
                if (cancelled.get()) {
                    return;
                }
                // The load panel and the listener are FX objects, while the Swing frame must be
                // built on the AWT event thread, hence the two hops.
                Platform.runLater(() -> {
                    loadPanel.stop();
                    if (addDevice) {
                        windowListener.addDevice(new DeviceInfo(url.toString(), product, NetworkConfig.DEFAULT_IMAGE_FILE_NAME, 0));
                    }
                    EventQueue.invokeLater(() -> openWindow(url, startPage, product, archive, attributes, parameters, windowListener));
                });
            } catch (IOException | RuntimeException ex) {
                // Any failure, including a page without an applet tag, ends here; the generic
                // not-reachable alert is shown unless the user cancelled.
                Platform.runLater(() -> {
                    loadPanel.stop();
                    if (!cancelled.get()) {
                        AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"),
                                LocalizationUtils.getFormattedString("errorText.deviceNotReachable", address));
                    }
                });
            }
        });
        // Daemon thread, so a hanging request does not keep the JVM alive at exit.
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Reads the whole body into memory; getInputStream throws on an error status such as 404, and
     * that reaches the caller as an IOException.
     */
    private static byte[] read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MSEC);
        connection.setReadTimeout(TIMEOUT_MSEC);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private void openWindow(URL url, URL startPage, String product, Path archive, Map<String, String> attributes,
            Map<String, String> parameters, WindowListener windowListener) {
        try {
            // The archive is the only class path entry and the platform loader is its parent, so
            // the applet does not see the application's own classes.
            URLClassLoader classLoader = new URLClassLoader(new URL[]{archive.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
            // The code attribute may end in .class, e.g. com.x.Main.class loads com.x.Main; a
            // missing attribute throws and ends in the alert below.
            Applet applet = (Applet) classLoader.loadClass(attributes.get("code").replaceFirst("\\.class$", ""))
                    .getDeclaredConstructor().newInstance();
            applet.setStub(new AppletStub() {
                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public URL getDocumentBase() {
                    // Document base and code base are both the start page, so the applet resolves
                    // its relative URLs against the device root.
                    return startPage;
                }

                @Override
                public URL getCodeBase() {
                    return startPage;
                }

                @Override
                public String getParameter(String name) {
                    return parameters.get(name.toLowerCase(Locale.ROOT));
                }

                @Override
                public AppletContext getAppletContext() {
                    return null;
                }

                @Override
                public void appletResize(int width, int height) {
                    applet.setSize(width, height);
                }
            });
            JFrame frame = new JFrame(product + " - " + url.getHost());
            // With DISPOSE_ON_CLOSE the close button disposes the frame, which in turn fires
            // windowClosed below.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            // The size comes from the tag and defaults to 600 by 400; a non-numeric value throws
            // NumberFormatException and ends in the alert.
            applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.getOrDefault("width", "600")),
                    Integer.parseInt(attributes.getOrDefault("height", "400"))));
            frame.add(applet);
            frame.pack();
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    Platform.runLater(() -> windowListener.opened(url));
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    // Runs once the frame is disposed, whether by the user or by stopAll; the
                    // applet is stopped before it is destroyed, in applet life-cycle order.
                    windows.remove(frame);
                    applet.stop();
                    applet.destroy();
                    Platform.runLater(() -> windowListener.closed(url));
                }
            });
            // init runs before the frame shows and start runs after it; the frame is listed before
            // it becomes visible so that stopAll can reach it.
            applet.init();
            windows.add(frame);
            frame.setVisible(true);
            applet.start();
        } catch (ReflectiveOperationException | IOException | RuntimeException ex) {
            // Here the exception text itself is shown, unlike the loader's generic message;
            // showAlert moves itself from the AWT thread to the FX thread.
            AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"), ex.toString());
        }
    }

    /**
     * Closes every GUI window
     */
    public void stopAll() {
        if (!windows.isEmpty()) {
            try {
                // Blocks the caller until every frame is disposed; each dispose fires
                // windowClosed, which removes the frame while forEach walks its snapshot of the
                // list.
                EventQueue.invokeAndWait(() -> windows.forEach(Window::dispose));
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"), ex.getCause().toString());
            }
        }
    }
}
