/*
 * Launches the JavaFX device browser: it restores user settings from a properties file in the
 * working directory, builds the main window from FXML, and then either shows the license agreement
 * or opens the last network configuration. Call order matters in start: the stage is stored first,
 * then the parameters are loaded, and only then is the scene built, because init copies the loaded
 * view flags, address preference and command paths into the freshly created controller. The
 * current network configuration, its path and a four-entry history of recently opened paths live
 * in this object. The controller uses them, and storeApplicationParameter writes them back
 * together with the window geometry.
 */
package hmi.apps.deviceBrowser;

import hmi.apps.deviceBrowser.controller.MainWindowController;
import hmi.apps.deviceBrowser.controller.OptionsWindowController;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;
import hmi.apps.deviceBrowser.utils.MultiResourceBundle;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Main application, which reads initially the properties (loadApplicationParameter()) for its default settings.
 */
public class MainApplication extends Application {

    
    /** default visibility of the discovery tab */
    private static final boolean SHOW_DISCOVERY_TAB_DEFAULT = true;

    /** name of user directory */
    public static final String USER_DIR = System.getProperty("user.dir");

    /** last opened device list path */
    private static final String PROPERTYTOKEN_LAST_OPEN_DEVICE_LIST_PATH = "lastOpen.deviceList.path";

    /** license alreay agreed */
    private static final String PROPERTYTOKEN_LICENSE_AGREED = "licenseAgreed";

    /** language */
    private static final String PROPERTYTOKEN_LANG = "lang";

    /** frame x position */
    private static final String PROPERTYTOKEN_FRAME_X = "frame.x";

    /** frame y position */
    private static final String PROPERTYTOKEN_FRAME_Y = "frame.y";

    /** frame width of the main window */
    private static final String PROPERTYTOKEN_FRAME_WIDTH = "frame.width";

    /** frame height of the main window */
    private static final String PROPERTYTOKEN_FRAME_HEIGHT = "frame.height";

    /** table view, otherwise device panel view */
    private static final String PROPERYTOKEN_TABLE_VIEW = "table.view";

    /** application is minimized */
    private static final String PROPERYTOKEN_MINIMIZE = "window.minimize";

    /** discovery tab is shown */
    private static final String PROPERYTOKEN_SHOW_DISCOVERY_TAB = "window.showDiscoveryTag";

    /** prefered IP address (IPv4 and/or IPv6) */
    private static final String PROPERYTOKEN_PREFERED_ADDRESS = "prefered.address";

    /** Use previous instance of GUI externel application, otherwise start a new instance */
    private static final String PROPERYTOKEN_EXT_APP_GUI_CHECK_BOX = "ext.app.gui.checkBox";

    /** path of telnet command */
    private static final String PROPERTYTOKEN_TELNET_CMD = "cmd.telnet";

    /** path of SSH command */
    private static final String PROPERTYTOKEN_SSH_CMD = "cmd.ssh";

    /** path of Ping command */
    private static final String PROPERTYTOKEN_PING_CMD = "cmd.ping";
    
    /** last used interface for capture process */
    private static final String PROPERTYTOKEN_LAST_CAPTURE_INTERFACE = "last.capture.interface";

    /**
     * Named launch parameters, given as --XtokenMode=true and so on, are read in init; every one
     * is treated as false when absent, except XdiscoveryTab, which then falls back to the
     * persisted setting.
     */
    private static final String PARAM_TOKENMODE = "XtokenMode";

    private static final String PARAM_XOFFLINE_TAB = "XofflineTab";

    private static final String PARAM_XDISCOVERY_TAB = "XdiscoveryTab";

    private static final String PARAM_XTOOLS_MENU = "XtoolsMenu";

    /**
     * Read from the properties file and written back on store; start checks it to decide between
     * the license stage and open().
     */
    private boolean licenseAgreed = false;
    /**
     * Capture interface restored from the properties file; open() hands it to the controller only
     * when the key was present.
     */
    private String lastCaptureInterface;

    /** resources for localization */
    private ResourceBundle resources;

    /**
     * Holds the telnet, SSH and ping command paths that are loaded from and saved to the
     * properties file.
     */
    private final StartUtilities startUtilities;

    /**
     * Starts as the empty string, becomes null when a properties file exists without the key, and
     * after that follows every successful load or store. openSampleConfig resets it to empty.
     */
    private String networkConfigPath;

    
    private boolean tableView;

    private boolean minimize;

    /**
     * Keeps IPv4 unless the properties file contains a prefered.address entry.
     */
    private OptionsWindowController.PreferedAddress preferedAddress = OptionsWindowController.PreferedAddress.IPv4;

    private boolean showDiscoveryTab;

    /**
     * Replaced on every init call, including each language change, so no reference to it should be
     * cached elsewhere.
     */
    private MainWindowController mainWindowController;

    private AppletLauncherManager appletLauncherManager;

    private Stage mainStage;

    /**
     * configuration of the application
     */
    public NetworkConfig networkConfig;

    /** history size */
    private static final Integer HISTORY_SIZE = 4;

    /** File history deque */
    private final ArrayDeque<String> fileHistory = new ArrayDeque<>(HISTORY_SIZE);

    /**
     * Set only in init from the XtokenMode parameter. It is still false during the first
     * loadApplicationParameter call, because that call runs before init.
     */
    private boolean tokenMode;

    private static final Logger LOGGER = Logger.getLogger(MainApplication.class.getPackage().getName());

    /** Exit status code */
    private static final int EXIT_STATUS = 0;

    /**
     * Constructor
     */
    public MainApplication() {
        startUtilities = new StartUtilities();
        networkConfigPath = "";
        showDiscoveryTab=SHOW_DISCOVERY_TAB_DEFAULT;
        networkConfig = new NetworkConfig();
        tokenMode = false;
    }

    /**
     * Starter
     */
    @Override
    public void start(Stage stage) throws Exception {
        this.mainStage = stage;
        // The two listeners enforce a minimum window size of 600 by 400. For example, a restored
        // height of 300 triggers a change event and is immediately reset to 400.
        mainStage.heightProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue.doubleValue() < 400) {
                    MainApplication.this.mainStage.setHeight(400);
                }
            }
        });
        mainStage.widthProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue.doubleValue() < 600) {
                    MainApplication.this.mainStage.setWidth(600);
                }
            }
        });
        initStageIcon(stage);
        // closeApplication returning false means the user cancelled saving, so the event is
        // consumed and the window stays open. Otherwise the FX toolkit is shut down and the JVM
        // exits with status 0.
        stage.setOnCloseRequest(event -> {
            if (!mainWindowController.closeApplication()) {
                //Cancel was used for file storing
                event.consume();
            } else {
                Platform.exit();
                System.exit(EXIT_STATUS);
            }
        });

        // Must run after mainStage is assigned, because it positions and sizes that stage, and
        // before init, which reads the fields it fills.
        loadApplicationParameter();

        Scene scene = init(stage);
        stage.setScene(scene);
        stage.setTitle(LocalizationUtils.getString("starterFrame.title"));

        // Without agreement only the license stage is shown; the main stage and the network
        // configuration are not opened in this branch.
        if (!isLicenseAgreed()) {
            mainWindowController.getLicenseAgreementStage().show();
        } else {
            open();
        }

    }

    /**
     * Open main window
     */
    public void open() {

        // Loads the persisted path before the main stage becomes visible. An empty or nonexistent
        // path yields a fresh, empty configuration.
        loadNetworkConfig(networkConfigPath);
        mainWindowController.setNetworkConfig( networkConfig);
        mainWindowController.reload();
        mainWindowController.updateRecentOpenedItems();
        if(lastCaptureInterface!=null){
            mainWindowController.setLastCaputureInterface(lastCaptureInterface);
        }

        mainStage.show();
    }

    /**
     * Checks whether a network configuration path is set
     *
     * @return <code>true</code> if the network configuration path is neither null nor empty
     */
    public boolean isNetworkConfigPathValid() {
        // Empty is the state after a sample configuration is opened or before anything is loaded;
        // null comes from a properties file that lacks the key.
        return networkConfigPath != null && !networkConfigPath.isEmpty();
    }

    /**
     * Store file of the given path
     * 
     * @param path
     *            path of the config
     */
    public void storeNetworkConfig(final String path) {
        try {
            // The path and title are updated only after a successful write. On IOException or
            // ClassCastException the old path stays in place and an error dialog is shown.
            networkConfig.storeNetworkConfig(path);
            mainStage.setTitle(AbstractCompanyDefaults.getString("DEVICE_BROWSER_MAIN_STAGE_TITLE") + new File(path).getName());
            this.networkConfigPath = path;
        } catch (IOException | ClassCastException ex) {
            AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("errorDialog.fileSaveError.title"),
                    LocalizationUtils.getString("errorDialog.fileSaveError.message"));
        }
    }

    /**
     * Loads networkConfig from by the path
     * 
     * @param path
     *            network config path
     */
    public void loadNetworkConfig(String path) {
        String title="";
        // The controller's return value is true when the user cancelled storing the current
        // configuration, in which case nothing is loaded.
        boolean canceled= mainWindowController.storeNetworkConfig();
        if(!canceled){
            // A null path leaves networkConfig unchanged but still records null as the path and
            // clears the title suffix.
            if (path != null) {
                File f = new File(path);
                LOGGER.fine(path);
                NetworkConfig config = new NetworkConfig();
                // When the file does not exist, the empty config created above replaces the
                // current one, the path is still recorded and the title suffix stays empty.
                if (f.exists()) {
                    try {
                        // Files that are not XML are treated as the older property format and are
                        // imported only after the user confirms.
                        if (config.checkConfigType(path).equals(NetworkConfig.ConfigType.XML)) {
                            config.loadNetworkConfig(path);
                            title = (new File(path).getName());
                        } else {
                            Optional<ButtonType> result = AlertUtils.showConfirmationAlert(LocalizationUtils.getString("global.string.information"),
                                    LocalizationUtils.getString("message.importOldConfigFile"), ButtonType.OK, ButtonType.CANCEL);
                            if (result.get() == ButtonType.OK) {
                                config.importPropertyConfig(path);
                                title = "Imported HiView 01.0.00 Config";
                            } else {
                                // Cancelling the import returns before any field changes, so the
                                // previous configuration and path stay active.
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"),
                                LocalizationUtils.getString("errorText.fileNotLoaded")+ " " + path);
                        return;
                    }
                }
                this.networkConfig = config;
            }
            this.networkConfigPath = path;
            mainWindowController.setNetworkConfig( networkConfig);
            mainStage.setTitle(AbstractCompanyDefaults.getString("DEVICE_BROWSER_MAIN_STAGE_TITLE") + title);
        }
    }

    /**
     * Open sample configuration
     */
    public void openSampleConfig() {
        
        boolean canceled= mainWindowController.storeNetworkConfig();
        if(!canceled){
            // A fresh config filled by init() replaces the current one. The path is cleared so
            // that a later plain store does not target the previously loaded file.
            this.networkConfig = new NetworkConfig();
            LOGGER.fine("Init testlab devices");
            try {
                this.networkConfig.init();
            } catch (Exception ex) {
                AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"), LocalizationUtils.getString("errorDialog.applicationLabLoadError"));
                return;
            }
            this.networkConfigPath = "";
            mainWindowController.setNetworkConfig(networkConfig);
            mainStage.setTitle(AbstractCompanyDefaults.getString("DEVICE_BROWSER_MAIN_STAGE_TITLE") + LocalizationUtils.getString("mainWindow.applicationlab.title"));
        }
    }

    /**
     * Stored application parameters
     */
    public void storeApplicationParameter() {
        // Opening a FileOutputStream truncates the file before the lock is taken. The lock is
        // released when try-with-resources closes the stream and its channel.
        try (FileOutputStream os = new FileOutputStream(new File(USER_DIR, AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_PROPERTY_FILE_NAME")))) {
            os.getChannel().lock();
            Properties p = new Properties();
            p.setProperty(PROPERTYTOKEN_LAST_OPEN_DEVICE_LIST_PATH, networkConfigPath == null ? "" : networkConfigPath);
            int i = 1;
            // Keys are numbered from 1 in deque order, head first, so .1 holds the most recently
            // inserted path. For example, a history [c, b, a] is written as .1=c, .2=b, .3=a.
            for (String path : fileHistory) {
                if (path != null) {
                    p.setProperty(PROPERTYTOKEN_LAST_OPEN_DEVICE_LIST_PATH + "." + i, path);
                    i++;
                }
            }
            p.setProperty(PROPERYTOKEN_TABLE_VIEW, Boolean.toString(mainWindowController.isTableView()));
            p.setProperty(PROPERYTOKEN_MINIMIZE, Boolean.toString(mainWindowController.isMinimize()));
            p.setProperty(PROPERYTOKEN_SHOW_DISCOVERY_TAB, Boolean.toString(mainWindowController.isDiscoveryTabVisible()));
            // The preferred address is written only when the company defaults enable IPv6 support,
            // which defaults to false. Otherwise the key is left out and loading keeps IPv4.
            if (AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_IP_V6_SUPPORT", false)) {
                p.setProperty(PROPERYTOKEN_PREFERED_ADDRESS, mainWindowController.getPreferedAddress().name());
            }
            p.setProperty(PROPERTYTOKEN_FRAME_X, Double.toString(mainStage.getX()));
            p.setProperty(PROPERTYTOKEN_FRAME_Y, Double.toString(mainStage.getY()));
            p.setProperty(PROPERTYTOKEN_FRAME_WIDTH, Double.toString(mainStage.getWidth()));
            p.setProperty(PROPERTYTOKEN_FRAME_HEIGHT, Double.toString(mainStage.getHeight()));

            p.setProperty(PROPERTYTOKEN_LICENSE_AGREED, Boolean.toString(isLicenseAgreed()));

            // In token mode the default locale is the placeholder "zz", and that tag is stored
            // here. loadApplicationParameter maps it back to English on a later normal start.
            p.setProperty(PROPERTYTOKEN_LANG, Locale.getDefault().toLanguageTag());

            p.setProperty(PROPERTYTOKEN_TELNET_CMD, getStartUtilities().getTelnetCmd());
            p.setProperty(PROPERTYTOKEN_SSH_CMD, getStartUtilities().getSSHCmd());
            p.setProperty(PROPERTYTOKEN_PING_CMD, getStartUtilities().getPingCmd());
            
            p.setProperty(PROPERTYTOKEN_LAST_CAPTURE_INTERFACE, String.valueOf(mainWindowController.getSelectedCaptureDevice()));

            p.store(os, null);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot store parameter {0}", ex.getMessage());
            AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"), "Property file cannot be saved: "
                    + AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_PROPERTY_FILE_NAME"));
        }
    }

    /**
     * Load application parameter
     */
    void loadApplicationParameter() {
        File f = new File(USER_DIR, AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_PROPERTY_FILE_NAME"));
        if (f.exists()) {
            // The file is opened in read-write mode because FileChannel.lock() takes an exclusive
            // lock, and that requires a writable channel.
            try (RandomAccessFile file = new RandomAccessFile(f, "rw"); FileChannel channel = file.getChannel(); InputStream inputStream = Channels.newInputStream(channel);) {

                channel.lock();
                Properties p = new Properties();
                p.load(inputStream);
                networkConfigPath = p.getProperty(PROPERTYTOKEN_LAST_OPEN_DEVICE_LIST_PATH, null);
                // Reads from the highest index down, and each insert pushes to the head, so the
                // stored order is rebuilt. For example, .3=a, .2=b, .1=c gives the deque [c, b,
                // a]. A missing index is simply skipped.
                for( int i=HISTORY_SIZE;i>=1;i--){
                    String path = p.getProperty(PROPERTYTOKEN_LAST_OPEN_DEVICE_LIST_PATH+"."+i, null);
                    if(path!=null){
                        insertIntoFileHistory(path);
                    }
                }
                // A missing or unparsable position is ignored and the stage keeps its default
                // location.
                try {
                    mainStage.setX(Double.parseDouble(p.getProperty(PROPERTYTOKEN_FRAME_X)));
                    mainStage.setY(Double.parseDouble(p.getProperty(PROPERTYTOKEN_FRAME_Y)));
                } catch (Exception ex) {
                    // do nothing
                }

                // Only the top-left corner is tested against each screen's visual bounds. For
                // example, x = -2000 with a single screen spanning 0 to 1920 fits no screen, so
                // the window is centered.
                boolean insideScreen = false;
                for (Screen screen : Screen.getScreens()) {
                    Rectangle2D bounds = screen.getVisualBounds();
                    if (bounds.contains(mainStage.getX(), mainStage.getY())) {
                        insideScreen = true;
                        break;
                    }
                }
                if (!insideScreen) {
                    mainStage.centerOnScreen();
                }

                // The size is applied after the position check. Values below 600 by 400 are raised
                // again by the size listeners in start.
                try {
                    mainStage.setWidth(Double.parseDouble(p.getProperty(PROPERTYTOKEN_FRAME_WIDTH)));
                    mainStage.setHeight(Double.parseDouble(p.getProperty(PROPERTYTOKEN_FRAME_HEIGHT)));
                } catch (Exception ex) {
                    // do nothing
                }

                tableView = Boolean.parseBoolean(p.getProperty(PROPERYTOKEN_TABLE_VIEW, "false"));
                minimize = Boolean.parseBoolean(p.getProperty(PROPERYTOKEN_MINIMIZE, "false"));
                showDiscoveryTab = Boolean.parseBoolean(p.getProperty(PROPERYTOKEN_SHOW_DISCOVERY_TAB, String.valueOf(SHOW_DISCOVERY_TAB_DEFAULT)));

                // The persisted language is applied only outside token mode, and "zz" is mapped to
                // English so that the placeholder locale is never restored.
                if(!tokenMode){
                    Locale locale = Locale.forLanguageTag(p.getProperty(PROPERTYTOKEN_LANG));
                    if(locale.getLanguage().equals("zz")){
                        locale = Locale.ENGLISH;
                    }
                    Locale.setDefault(locale);
                }

                // A missing key counts as not agreed, so the license stage appears at start.
                setLicenseAgreed(Boolean.parseBoolean(p.getProperty(PROPERTYTOKEN_LICENSE_AGREED, Boolean.FALSE.toString())));

                getStartUtilities().setTelnetCmd(p.getProperty(PROPERTYTOKEN_TELNET_CMD));
                getStartUtilities().setSSHCmd(p.getProperty(PROPERTYTOKEN_SSH_CMD));
                getStartUtilities().setPingCmd(p.getProperty(PROPERTYTOKEN_PING_CMD));
                
                try{
                    lastCaptureInterface = p.getProperty(PROPERTYTOKEN_LAST_CAPTURE_INTERFACE);
                } catch(Exception e){

                }

                // An unknown enum name makes valueOf throw, which drops into the outer catch;
                // settings read before this point stay applied.
                String pAddress = p.getProperty(PROPERYTOKEN_PREFERED_ADDRESS);
                if (pAddress != null) {
                    preferedAddress = OptionsWindowController.PreferedAddress.valueOf(pAddress);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Init stage icons
     *
     * @param stage
     *            stage
     */
    @SuppressWarnings("unqualified-field-access")
    private void initStageIcon(Stage stage) throws ClassCastException {
        // Attempts the 16, 32, 48 and 64 pixel variants of the configured icon name with a .gif
        // suffix. Sizes whose resource is missing are skipped, so the list can be empty.
        final List<Image> imageList = new ArrayList<>();
        final int[] availSizes = { 16, 32, 48, 64 };
        InputStream is;
        for (int i : availSizes) {
            is = getClass().getResourceAsStream(AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME") + i + ".gif");
            if (is != null) {
                imageList.add(new Image(is));
            }
        }
        stage.getIcons().addAll(imageList);
    }

    /**
     * Init frame
     *
     * @throws IOException
     *             exception
     */
    private Scene init(Stage stage) throws IOException {

        Map<String, String> namedParameters = getParameters().getNamed();
        String tokenModeString = namedParameters.get(PARAM_TOKENMODE);
        // Token mode switches the default locale to the placeholder "zz" before the resource
        // bundles are loaded, so the UI is built with that locale.
        tokenMode = tokenModeString == null ? false : Boolean.parseBoolean(tokenModeString);

        if (tokenMode) {
            Locale.setDefault(new Locale("zz"));
        }

        // A new manager is created on every init, so changeLanguage stops the old manager's
        // applets first.
        appletLauncherManager = new AppletLauncherManager();

        // The OEM bundle and the base bundle are combined into one bundle, which the FXML loader
        // uses to resolve its localized keys.
        resources = new MultiResourceBundle(ResourceBundle.getBundle("localization.OemResources"), ResourceBundle.getBundle("localization.Resources"));
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/mainWindow.fxml"), resources);

        VBox root = loader.load();
        mainWindowController = loader.getController();
        // Each init produces a new controller that must be wired with this application, the stage
        // and the staged settings before use.
        mainWindowController.setMainApplication(this);
        mainWindowController.setMainStage(stage);
        mainWindowController.setMinimize(minimize);
        mainWindowController.setPreferedAddress(preferedAddress);
        mainWindowController.setDiscoveryTabVisible(showDiscoveryTab);
        mainWindowController.getExternalApplicationController().setTelnetCmd(getStartUtilities().getTelnetCmd());
        mainWindowController.getExternalApplicationController().setSSHCmd(getStartUtilities().getSSHCmd());
        mainWindowController.getExternalApplicationController().setPingCmd(getStartUtilities().getPingCmd());

        Scene scene = new Scene(root);
        scene.getStylesheets().add(
                getClass().getResource(AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_CSS_PATH")).toExternalForm());

        // Assumes the TabPane is the second child of the FXML root and holds at least three tabs;
        // the offline tab is at index 2 and the discovery tab at index 1.
        final TabPane tab = (TabPane) root.getChildren().get(1);

        String offlineTabString = namedParameters.get(PARAM_XOFFLINE_TAB);
        boolean offlineTabVisible = offlineTabString == null ? false : Boolean.parseBoolean(offlineTabString);

        // Index 2 is removed before index 1. Removing index 1 first would shift the offline tab
        // down to index 1 and the wrong tab would be removed.
        if (!offlineTabVisible) {
            tab.getTabs().remove(2);
        }

        String discoveryTabString = namedParameters.get(PARAM_XDISCOVERY_TAB);
        // An explicit XdiscoveryTab parameter overrides the persisted showDiscoveryTab value;
        // without it, the persisted value decides.
        boolean discoveryTabVisible = discoveryTabString == null ? showDiscoveryTab : Boolean.parseBoolean(discoveryTabString);

        if (!discoveryTabVisible) {
            tab.getTabs().remove(1);
        }

        // The tab header heights are changed only when the other tabs have been removed and just
        // one tab remains.
        if (tab.getTabs().size() == 1) {
            tab.setTabMinHeight(-10);
            tab.setTabMaxHeight(-10);

        }
        
        String toolsMenuString = namedParameters.get(PARAM_XTOOLS_MENU);
        boolean toolsMenu = toolsMenuString == null ? false : Boolean.parseBoolean(toolsMenuString);

        // The tools menu stays visible only when XtoolsMenu=true is passed.
        if (!toolsMenu) {
            mainWindowController.setToolsMenuItemVisible(false);
        }
        
        mainWindowController.setTableView(tableView);
        
        return scene;
    }

    /**
     * Reload all elements and title of the frame with the language defined by the default locale
     *
     * @throws IOException
     *             exception
     */
    public void changeLanguage() throws IOException {
        // The current view state is read from the old controller into the fields before init
        // builds a new controller, because init applies exactly those fields.
        appletLauncherManager.stopAll();
        minimize = mainWindowController.isMinimize();
        showDiscoveryTab = mainWindowController.isDiscoveryTabVisible();
        tableView = mainWindowController.isTableView();
        mainStage.hide();
        Scene scene = init(mainStage);
        mainStage.setScene(scene);
        // The new controller starts without a configuration, so the current one is re-attached and
        // reloaded before the stage is shown again.
        mainWindowController.setNetworkConfig(networkConfig);
        mainWindowController.reload();
        mainStage.show();
    }


    /* ***********************
     * accessing methods
     ************************/

    /**
     * Change minimize status
     */
    public void minimize() {
        // Iconifies the stage when the controller's minimize flag is set and restores it
        // otherwise.
        mainStage.setIconified(mainWindowController.isMinimize());
    }

    /**
     * Saves to the current path, which after a sample configuration is the empty string.
     */
    public void storeNetworkConfig() {
        storeNetworkConfig(networkConfigPath);
    }

    /**
     *
     * @return <code>true</code> if license has already agreed
     */
    public boolean isLicenseAgreed() {
        return licenseAgreed;
    }

    /**
     * Set license agreement
     *
     * @param licenseAgreed
     *            <code>true</code> if license is agreed
     */
    public void setLicenseAgreed(boolean licenseAgreed) {
        this.licenseAgreed = licenseAgreed;
    }

    /**
     * Sets ping command
     *
     * @param pingCmd
     *            ping command
     */
    public void setPingCmd(String pingCmd) {
        getStartUtilities().setPingCmd(pingCmd);
    }

    /**
     * Sets telnet command
     *
     * @param telnetCmd
     *            telnet command
     */
    public void setTelnetCmd(String telnetCmd) {
        getStartUtilities().setTelnetCmd(telnetCmd);
    }

    /**
     * Sets SSH command
     *
     * @param sshCmd
     *            ssh command
     */
    public void setSSHCmd(String sshCmd) {
        getStartUtilities().setSSHCmd(sshCmd);
    }

    /**
     * Returns the applet launcher manager
     *
     * @return applet launcher manager
     */
    public AppletLauncherManager getAppletLauncherManager() {
        return appletLauncherManager;
    }

    /**
     * Returns start utilities
     *
     * @return start utilities
     */
    public StartUtilities getStartUtilities() {
        return startUtilities;
    }

    /**
     * Insert the path for a local config into the local queue (history)
     * 
     * @param path
     *            path of the local config
     */
    public void insertIntoFileHistory(String path) {
        LOGGER.finest(path);
        // The deque is capped at four entries: the oldest entry at the tail is dropped before the
        // new path is pushed to the head. Duplicates are not filtered, so inserting an existing
        // path adds a second entry.
        if (fileHistory.size() >= HISTORY_SIZE) {
            fileHistory.removeLast();
        }
        fileHistory.push(path);
        LOGGER.finest(Arrays.toString(fileHistory.toArray(new String[0])));
    }

    /**
     * Returns history of file paths
     * 
     * @return history of file paths
     */
    public ArrayDeque<String> getFileHistory() {
        // Returns the live deque, so changes made by callers show up in what
        // storeApplicationParameter writes.
        return fileHistory;
    }

    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

   
}
