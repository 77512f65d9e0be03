/*
 * Controls the device browser's main window: it builds the secondary dialogs, wires the menus, and
 * links the selection and scan panes to the shared network configuration. The FXML loader injects
 * the panes and calls initialize, which builds every modal dialog stage and sets up the language
 * and menu items. Next, setMainStage, setMainApplication and setNetworkConfig must be called; most
 * handlers rely on the fields these set. As a listener, it counts device opens and closes and
 * keeps the delete menu items enabled to match the configuration. Closing and file actions share
 * one dirty-check, the save prompt in storeNetworkConfig.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.MainApplication;
import hmi.apps.deviceBrowser.NetworkConfigListener;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.model.DeviceInfo;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.DesktopHelper;
import hmi.apps.deviceBrowser.utils.HelpUtils;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;
import hmi.apps.deviceBrowser.utils.MultiResourceBundle;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.apps.deviceBrowser.utils.Utils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.common.utils.FileUtilities;
import hmi.common.utils.exelauncher.StdInOutExeLauncher;
import hmi.network.hidiscovery.v2.CaptureDevice;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class MainWindowController implements Initializable, WindowListener,
	NetworkConfigListener {

	private static final int EXIT_STATUS = 0;
	/**
	 * Attached as user data to industrialHivisionMenu in initMenuItems, so openDefaultBrowser can
	 * read it back from the clicked item.
	 */
	private static final String URL_INDUSTRIALHIVISION = "http://www.vendor-product.example";

	/**
	 * Shared by every instance and created lazily by getFileChooser; each open or save dialog
	 * clears and rebuilds its extension filters before use.
	 */
	private static FileChooser FILE_CHOOSER;

	private Stage mainStage;
	private MainApplication mainApplication;

	private Stage licenseAgreementStage;

	private Stage externalApplicationStage;

	private Stage aboutStage;

	private Stage cacheStage;

	private Stage optionsStage;

	Stage configurationStage;

	Stage changePasswordStage;

	/**
	 * Paired by index with the language toggles in initLanguage: the first toggle gets GERMANY and
	 * the second ENGLISH, so the toggle group must not hold more toggles than this list has
	 * locales.
	 */
	private final static List<Locale> supportedLanguages;

	static {
		supportedLanguages = new ArrayList<>();
		supportedLanguages.add(Locale.GERMANY);
		supportedLanguages.add(Locale.ENGLISH);
	}

	/**
	 * The OEM bundle is passed first and the base bundle second; this combined bundle is given to
	 * every FXMLLoader that builds a dialog.
	 */
	private final ResourceBundle rb = new MultiResourceBundle(ResourceBundle
		.getBundle("localization.OemResources"), ResourceBundle.getBundle(
		"localization.Resources"));

	private ExternalApplicationPaneController externalApplicationController;
	private CachedDevicesController cachedDevicesController;
	private OptionsWindowController optionsWindowController;
	private LicenseAgreementPaneController licenseAgreementPaneController;
	ConfigurationPaneController configurationPaneController;
	ChangePasswordPaneController changePasswordPaneController;

	private final static Logger LOGGER = Logger
		.getLogger(MainWindowController.class.getPackage().getName());

	@SuppressWarnings("FieldCanBeLocal")
	@FXML
	private ToggleGroup toggleGroup;

	@FXML
	SelectionPaneController selectionController;

	@FXML
	private ScanPaneController scanController;

	@FXML
	private MenuItem industrialHivisionMenu;

	@FXML
	private MenuItem companyUrlMenuItem;

	@FXML
	private MenuItem deleteAllDevices;

	@FXML
	private RadioMenuItem tableViewMenu;

	@FXML
	private MenuItem fileMenuItem;

	@FXML
	private MenuItem toolsMenuItem;

	@FXML
	private MenuItem settingsMenuItem;

	@FXML
	private MenuItem helpMenuItem;

	@FXML
	private Menu openRecentMenu;

	@FXML
	private RadioMenuItem tableViewItem;

	@FXML
	private RadioMenuItem tileViewItem;

	@FXML
	private MenuItem deleteSelectedItem;

	@FXML
	private MenuItem sampleConfigMenuItem;

	@FXML
	private SeparatorMenuItem separatorMenuItem;

	@FXML
	private MenuItem deviceBrowserHelpMenuItem;

	@FXML
	private TabPane tabPane;

	private NetworkConfig networkConfig;

	/**
	 * Created on first use with USER_DIR as the start folder; later calls return the same chooser,
	 * so the folder and the last filters persist between dialogs.
	 */
	private static FileChooser getFileChooser() {
		if (FILE_CHOOSER == null) {
			FILE_CHOOSER = new FileChooser();
			FILE_CHOOSER.setInitialDirectory(new File(MainApplication.USER_DIR));
		}
		return FILE_CHOOSER;
	}

	public boolean isTableView() {
		return tableViewItem.isSelected();
	}

	public CaptureDevice getSelectedCaptureDevice() {
		return scanController.getSelectedCaptureDevice();
	}


	public void setLastCaputureInterface(String lastCaptureInterface) {
		scanController.setLastCaptureInterface(lastCaptureInterface);
	}

	public boolean isMinimize() {
		return optionsWindowController.isMinimize();
	}

	private void minimize() {
		mainApplication.minimize();
	}

	/**
	 * Calling fire after setSelected sends an action event, so the item's action handler runs as
	 * if the user clicked it and the view actually switches.
	 */
	public void setTableView(boolean tableView) {
		tableViewItem.setSelected(tableView);
		tableViewItem.fire();
	}

	public void setMinimize(boolean minimize) {
		optionsWindowController.setMinimize(minimize);
	}

	public void setDiscoveryTabVisible(boolean showDiscoveryTab) {
		optionsWindowController.setDiscoveryTabVisible(showDiscoveryTab);
	}

	public boolean isDiscoveryTabVisible() {
		return optionsWindowController.isDiscoveryTabVisible();
	}

	public OptionsWindowController.PreferedAddress getPreferedAddress() {
		return optionsWindowController.getPreferedAddress();
	}

	public void setPreferedAddress(OptionsWindowController.PreferedAddress preferedAddress) {
		optionsWindowController.setPreferedAddress(preferedAddress);
	}

	public void setMainStage(Stage mainStage) {
		this.mainStage = mainStage;
		selectionController.setMainStage(mainStage);
		scanController.setMainStage(mainStage);
	}

	public void setMainApplication(MainApplication mainApplication) {
		this.mainApplication = mainApplication;
		setAppletLauncherManager();
		setStartUtilities(mainApplication.getStartUtilities());
		scanController.setMainWindowController(this);
	}

	public Stage getLicenseAgreementStage() {
		return licenseAgreementStage;
	}

	public ExternalApplicationPaneController getExternalApplicationController() {
		return externalApplicationController;
	}

	@FXML
	void openHelpSystem(ActionEvent event) {
		HelpUtils.openHelpSystem();
	}

	@FXML
	public void closeApplication(ActionEvent event) {
		// closeApplication returns false when the user cancels the save prompt, so the platform
		// and JVM keep running.
		if (closeApplication()) {
			Platform.exit();
			System.exit(EXIT_STATUS);
		}
	}

	public boolean closeApplication() {
		// storeNetworkConfig reports cancellation, so its result is negated; an unmodified config
		// or a "don't save" answer both lead to closing.
		boolean close = !storeNetworkConfig();

		if (close) {
			// Parameters are stored before both launcher managers stop everything they started.
			mainApplication.storeApplicationParameter();
			mainApplication.getAppletLauncherManager().stopAll();
			mainApplication.getStartUtilities().stopAll();
		}

		return close;
	}

	@FXML
	void openSnapshot(ActionEvent event) {
		try {
			// The chooser keeps whatever extension filters the last config dialog set, because
			// this handler does not reset them.
			File f = getFileChooser().showOpenDialog(null);
			if (f != null) {
				String jarName = "msp-03000-13070.jar";
				// The chosen snapshot's absolute path is passed as a command-line argument to a
				// separate Java process; any launch failure ends in the generic error alert below.
				StdInOutExeLauncher launcher = new StdInOutExeLauncher(
					new String[]{"java", "-jar", "c:/temp/" + jarName,
						"-XsnapShot", f.getAbsolutePath(), "-XuserName", "admin",
						"-Xpassword", "<password>"});
				launcher.start();
			}
		} catch (Exception ex) {
			AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils
				.getString("global.string.error"), "Snapshot cannot be opened");
		}
	}

	@FXML
	void openLicenseAgreement(ActionEvent event) {
		licenseAgreementStage.show();
	}

	@FXML
	void selected(ActionEvent event) {
		RadioMenuItem target = (RadioMenuItem) event.getTarget();

		// The tile item's selection is inverted: clicking the tile item while it is selected gives
		// showTableView(false), and clicking the table item while it is selected gives
		// showTableView(true).
		selectionController.showTableView(event.getSource().equals(tileViewItem)
			? !target.isSelected() : target.isSelected());

		// Switching views may change which devices count as selected, so the delete-selected item
		// is re-evaluated.
		deleteSelectedItem.setDisable(!selectionController.hasSelectedDevices());
	}

	@FXML
	void languageSelected(ActionEvent event) {
		RadioMenuItem target = (RadioMenuItem) event.getTarget();
		// TODO Set the current language to selected. Not yet implemented
	}

	@FXML
	void openExternalApplicationSettings(ActionEvent event) {
		externalApplicationStage.show();
	}

	@FXML
	void openAbout(ActionEvent event) {
		aboutStage.show();
	}

	@FXML
	public void deleteSelectedDevices(ActionEvent event) {
		selectionController.deleteSelectedDevices();
	}

	@FXML
	public void deleteAllDevices(ActionEvent event) {
		// The list is copied to an array first so that removeDevice can change the live device
		// list while this loop runs.
		DeviceInfo[] dd = networkConfig.getDeviceList().toArray(new DeviceInfo[0]);
		for (DeviceInfo d : dd) {
			networkConfig.removeDevice(d);
		}
	}

	@FXML
	public void saveNetworkConfig() {
		// When no valid path is known yet, the user is sent to the Save As dialog; otherwise the
		// config is written to its current path.
		if (!mainApplication.isNetworkConfigPathValid()) {
			saveNetworkConfigAs();
		} else {
			mainApplication.storeNetworkConfig();
		}
	}

	@FXML
	public boolean saveNetworkConfigAs() {
		// The shared chooser's filters are replaced so that only the configured config extension
		// is offered.
		getFileChooser().getExtensionFilters().clear();
		getFileChooser().getExtensionFilters().add(
			new FileChooser.ExtensionFilter(LocalizationUtils.getString("configFileDescr"),
				"*" + AbstractCompanyDefaults
					.getString("DEVICE_BROWSER_CONFIG_FILE_EXTENSION")));

		File f = getFileChooser().showSaveDialog(mainStage.getOwner());
		if (f != null) {
			String path = f.getPath();
			// A name typed without an extension gets the configured one added; for example "plant"
			// becomes "plant" plus that extension, while "plant.xyz" stays as it is.
			if (!FileUtilities.hasTypepart(path)) {
				path += AbstractCompanyDefaults
					.getString("DEVICE_BROWSER_CONFIG_FILE_EXTENSION");
			}
			mainApplication.storeNetworkConfig(path);
			mainApplication.insertIntoFileHistory(path);
			updateRecentOpenedItems();
			// Returns true only when a file was chosen and written; storeNetworkConfig treats
			// false as a cancelled save.
			return true;
		}
		return false;
	}

	@FXML
	public void openNetworkConfig(ActionEvent event) {
		getFileChooser().getExtensionFilters().clear();
		getFileChooser().getExtensionFilters().add(
			new FileChooser.ExtensionFilter(LocalizationUtils.getString("configFileDescr"),
				"*" + AbstractCompanyDefaults
					.getString("DEVICE_BROWSER_CONFIG_FILE_EXTENSION")));

		// When migration support is on, a second filter also lets legacy HiView.cfg files be
		// picked.
		if (AbstractCompanyDefaults
			.getBoolean("DEVICE_BROWSER_CONFIG_MIGRATION_SUPPORT", false)) {
			getFileChooser().getExtensionFilters().add(
				new FileChooser.ExtensionFilter("HiView 1.0", "HiView.cfg"));
		}

		File f = getFileChooser().showOpenDialog(mainStage.getOwner());
		if (f != null) {
			mainApplication.loadNetworkConfig(f.getPath());
			mainApplication.insertIntoFileHistory(f.getPath());
			updateRecentOpenedItems();
		}

		// Runs even when the dialog was dismissed, so the selection pane is refreshed in both
		// cases.
		selectionController.reload();
	}

	@FXML
	public void openSampleConfig(ActionEvent event) {
		mainApplication.openSampleConfig();
		// reload refreshes the selection pane and then the delete menu items for the sample config
		// just loaded.
		reload();
	}

	@FXML
	void openDefaultBrowser(ActionEvent event) {
		// The target URL comes from the clicked item's user data, which initMenuItems sets for
		// both link items.
		MenuItem item = (MenuItem) event.getSource();
		String url = (String) item.getUserData();
		DesktopHelper.browse(URI.create(url));
	}

	@FXML
	void openCache(ActionEvent event) {
		// The cache folder is rescanned each time, so the dialog shows the current cached devices.
		cachedDevicesController.walkCacheFolder();
		cacheStage.show();
	}

	@FXML
	void openOptionsWindow(ActionEvent event) {
		optionsStage.show();
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		initLicenseAgreementStage();
		initExternalApplicationsStage();
		initAboutStage();
		initCacheStage();
		initOptionsStage();

		initConfigurationStage();
		initChangePasswordStage();

		initLanguage();
		initMenuItems();

		selectionController.addWindowListener(this);

		// Add listener, arg is not used
		selectionController.addHasSelectionListener(
			(observable, oldValue, newValue) -> configChanged());

		scanController.addWindowListener(this);

		// Hide the tab header when only one tab is present
		tabPane.getTabs().addListener((ListChangeListener.Change<? extends Tab> ignored) -> {
			// The header node can only be found once the skin exists, so a null lookup result just
			// skips the step.
			StackPane header = (StackPane) tabPane.lookup(".tab-header-area");
			if (header != null) {
				if (tabPane.getTabs().size() == 1) {
					header.setPrefHeight(0);
				} else {
					// A preferred height of -1 is Region.USE_COMPUTED_SIZE, which restores the
					// header's normal height when two or more tabs exist.
					header.setPrefHeight(-1);
				}
			}
		});

		tabPane.getSelectionModel().selectedItemProperty().addListener(
			(ObservableValue<? extends Tab> ov, Tab t, Tab t1) -> {
			// The menu that holds delete-all is enabled only while the first tab is selected;
			// indexOf returns -1 for a null tab, so that case disables it too.
			deleteAllDevices.getParentMenu().setDisable(
				tabPane.getTabs().indexOf(t1) != 0);
		});
	}

	/**
	 * Builds the modal About dialog from FXML and adds an OK button that closes it; if loading
	 * fails the stage stays without a scene.
	 */
	private void initAboutStage() {
		aboutStage = new Stage();
		Utils.initStageIcon(aboutStage);
		aboutStage.setResizable(false);
		aboutStage.initModality(Modality.APPLICATION_MODAL);
		aboutStage.initStyle(StageStyle.UTILITY);
		aboutStage.setTitle(LocalizationUtils.getString("aboutWindow.title"));
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(
				"/fxml/aboutPane.fxml"), rb);

			BorderPane p = loader.load();

			// The FXML must put a FlowPane in the bottom slot of the BorderPane, or this cast
			// fails.
			FlowPane flowPane = (FlowPane) p.getBottom();
			Button btn = new Button("OK");
			btn.setOnAction(event -> aboutStage.close());
			FlowPane.setMargin(btn, new Insets(3, 3, 3, 3));
			flowPane.getChildren().add(btn);

			Scene s = new Scene(p);
			initStyleSheet(s);
			aboutStage.setScene(s);
		} catch (IOException ignored) {
			// NOP
		}
	}

	/**
	 * Builds the modal license dialog; its controller decides whether accepting should also open
	 * the main application.
	 */
	private void initLicenseAgreementStage() {
		licenseAgreementStage = new Stage();
		Utils.initStageIcon(licenseAgreementStage);
		licenseAgreementStage.setResizable(false);
		licenseAgreementStage.initModality(Modality.APPLICATION_MODAL);
		licenseAgreementStage.initStyle(StageStyle.UTILITY);
		licenseAgreementStage.setTitle(LocalizationUtils
			.getString("license.dialogTitle"));
		// Closing the license window by its title bar ends the process without any save prompt.
		licenseAgreementStage.setOnCloseRequest((WindowEvent event) -> System
			.exit(EXIT_STATUS));
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(
				"/fxml/licenseAgreementPane.fxml"), rb);

			BorderPane p = loader.load();

			Scene s = new Scene(p);
			initStyleSheet(s);
			licenseAgreementStage.setScene(s);

			licenseAgreementPaneController = loader.getController();
			licenseAgreementPaneController.addAgreeAction(event -> {
				// On the first acceptance the agreement is recorded and the application is opened;
				// when it was already accepted, the dialog just closes.
				if (!mainApplication.isLicenseAgreed()) {
					mainApplication.setLicenseAgreed(true);
					licenseAgreementStage.close();
					mainApplication.open();
				} else {
					licenseAgreementStage.close();
				}
			});
			// Declining records the refusal and closes the main window as well.
			licenseAgreementPaneController.addDisAgreeAction((ActionEvent event) -> {
				mainApplication.setLicenseAgreed(false);
				licenseAgreementStage.close();
				mainStage.close();
			});
		} catch (IOException ignored) {
			// NOP
		}
	}

	/**
	 * Builds the dialog for the external ping, Telnet and SSH commands; if loading fails the
	 * controller field stays null.
	 */
	private void initExternalApplicationsStage() {
		externalApplicationStage = new Stage();
		Utils.initStageIcon(externalApplicationStage);
		externalApplicationStage.setTitle(AbstractCompanyDefaults
			.getString("DEVICE_BROWSER_MAIN_STAGE_TITLE")
			+ "External Applications");
		externalApplicationStage.setResizable(false);
		externalApplicationStage.initModality(Modality.APPLICATION_MODAL);
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(
				"/fxml/externalApplicationPane.fxml"), rb);

			Scene s = new Scene(loader.load());
			initStyleSheet(s);
			externalApplicationController = loader.getController();
			externalApplicationStage.setScene(s);

			// OK copies all three commands into the main application before hiding the dialog;
			// Cancel hides it without copying, so edits are dropped.
			externalApplicationController.okButton.setOnAction((
				ActionEvent event) -> {
				mainApplication.setPingCmd(externalApplicationController.getPingCmd());
				mainApplication.setTelnetCmd(
					externalApplicationController.getTelnetCmd());
				mainApplication.setSSHCmd(externalApplicationController.getSSHCmd());
				externalApplicationStage.hide();
			});

			externalApplicationController.cancelButton.setOnAction(
				(ActionEvent event) -> externalApplicationStage.hide());

		} catch (IOException ignored) {
			// NOP
		}
	}

	/**
	 * Builds the device configuration dialog; the controller gets its own stage so it can close
	 * itself.
	 */
	private void initConfigurationStage() {
		configurationStage = new Stage();
		Utils.initStageIcon(configurationStage);
		configurationStage.setTitle(AbstractCompanyDefaults
			.getString("DEVICE_BROWSER_MAIN_STAGE_TITLE")
			+ LocalizationUtils.getString("contextMenu.item.configure"));
		configurationStage.setResizable(false);
		configurationStage.initModality(Modality.APPLICATION_MODAL);
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(
				"/fxml/configurationPane.fxml"), rb);

			Scene s = new Scene(loader.load());
			initStyleSheet(s);
			configurationPaneController = loader.getController();
			configurationPaneController.setStage(configurationStage);
			configurationStage.setScene(s);
		} catch (IOException ignored) {
			// NOP
		}
	}

	/**
	 * Builds the password dialog in the same way, giving the controller its stage.
	 */
	private void initChangePasswordStage() {
		changePasswordStage = new Stage();
		Utils.initStageIcon(changePasswordStage);
		changePasswordStage.setTitle(AbstractCompanyDefaults
			.getString("DEVICE_BROWSER_MAIN_STAGE_TITLE")
			+ LocalizationUtils.getString("contextMenu.item.setPassword"));
		changePasswordStage.setResizable(false);
		changePasswordStage.initModality(Modality.APPLICATION_MODAL);
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(
				"/fxml/changePasswordPane.fxml"), rb);

			Scene s = new Scene(loader.load());
			initStyleSheet(s);
			changePasswordPaneController = loader.getController();
			changePasswordPaneController.setStage(changePasswordStage);
			changePasswordStage.setScene(s);
		} catch (IOException ignored) {
			// NOP
		}
	}

	/**
	 * Builds the options dialog; the minimize, discovery-tab and preferred-address getters and
	 * setters all go through this controller, so they need this load to succeed.
	 */
	private void initOptionsStage() {
		optionsStage = new Stage();
		Utils.initStageIcon(optionsStage);
		optionsStage.setTitle(AbstractCompanyDefaults
			.getString("DEVICE_BROWSER_MAIN_STAGE_TITLE") + "Options");
		optionsStage.setResizable(false);
		optionsStage.initModality(Modality.APPLICATION_MODAL);
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(
				"/fxml/optionsWindow.fxml"), rb);

			Scene s = new Scene(loader.load());
			initStyleSheet(s);
			optionsWindowController = loader.getController();
			optionsWindowController.setStage(optionsStage);
			optionsStage.setScene(s);
		} catch (IOException ignored) {
			// NO OP
		}
	}

	/**
	 * Builds the cache dialog; openCache rescans the folder each time before showing it.
	 */
	private void initCacheStage() {
		cacheStage = new Stage();
		Utils.initStageIcon(cacheStage);
		cacheStage.setTitle(AbstractCompanyDefaults
			.getString("DEVICE_BROWSER_MAIN_STAGE_TITLE") + "Cache");
		cacheStage.setResizable(false);
		cacheStage.initModality(Modality.APPLICATION_MODAL);
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(
				"/fxml/cachedDevices.fxml"), rb);

			Scene s = new Scene(loader.load());
			initStyleSheet(s);
			cachedDevicesController = loader.getController();
			cachedDevicesController.setStage(cacheStage);
			cacheStage.setScene(s);
		} catch (IOException ignored) {
			// NOP
		}
	}

	/**
	 * The stylesheet path comes from the company defaults and is resolved on the classpath next to
	 * this class.
	 */
	private void initStyleSheet(Scene s) {
		s.getStylesheets().add(
			getClass().getResource(
				AbstractCompanyDefaults
					.getString("DEVICE_BROWSER_GLOBAL_CSS_PATH"))
				.toExternalForm());
	}

	private void initLanguage() {
		int i = 0;
		for (Toggle t : toggleGroup.getToggles()) {
			RadioMenuItem item = (RadioMenuItem) t;
			item.setUserData(supportedLanguages.get(i));
			// The chosen locale becomes the JVM default before mainApplication.changeLanguage
			// runs; if that fails, the default stays changed and an error alert is shown.
			item.setOnAction((ActionEvent event) -> {
				Locale l = (Locale) ((RadioMenuItem) event.getSource())
					.getUserData();
				Locale.setDefault(l);
				try {
					mainApplication.changeLanguage();
				} catch (IOException ex) {
					AlertUtils.showAlert(Alert.AlertType.ERROR,
						LocalizationUtils.getString("global.string.error"),
						"Language cannot be changed");
				}
			});

			i++;
		}
	}

	private void initMenuItems() {
		// Mnemonic accelerators are read from the localization resources;
		// a missing or invalid key leaves the accelerators unset.
		try {
			fileMenuItem.setAccelerator(new KeyCodeCombination(
				KeyCode.getKeyCode(LocalizationUtils
					.getString("menu.file.mnemonic")),
				KeyCombination.ALT_ANY));

			settingsMenuItem.setAccelerator(new KeyCodeCombination(
				KeyCode.getKeyCode(LocalizationUtils
					.getString("menuItem.settings.mnemonic")),
				KeyCombination.ALT_ANY));

			toolsMenuItem.setAccelerator(new KeyCodeCombination(
				KeyCode.getKeyCode(LocalizationUtils
					.getString("menu.tools.mnemonic")),
				KeyCombination.ALT_ANY));
			helpMenuItem.setAccelerator(new KeyCodeCombination(
				KeyCode.getKeyCode(LocalizationUtils
					.getString("menu.help.mnemonic")),
			KeyCombination.ALT_ANY));
		} catch (Exception ignored) {
			// NOP
		}
		// The sample item and its separator share one flag, so they are shown or hidden together.
		sampleConfigMenuItem.setVisible(AbstractCompanyDefaults
			.getBoolean("DEVICE_BROWSER_DISPLAY_SAMPLE_MENU_ITEM"));
		separatorMenuItem.setVisible(AbstractCompanyDefaults
			.getBoolean("DEVICE_BROWSER_DISPLAY_SAMPLE_MENU_ITEM"));

		deviceBrowserHelpMenuItem.setText(LocalizationUtils
			.getString("menuItem.hiViewHelp"));
		industrialHivisionMenu.setVisible(AbstractCompanyDefaults
			.getBoolean("DEVICE_BROWSER_DISPLAY_IHIVISION_MENU_ITEM"));
		industrialHivisionMenu.setUserData(URL_INDUSTRIALHIVISION);
		companyUrlMenuItem.setText(AbstractCompanyDefaults
			.getString("DEVICE_BROWSER_COMPANY_URL_DESR"));
		companyUrlMenuItem.setUserData(AbstractCompanyDefaults
			.getString("DEVICE_BROWSER_COMPANY_URL"));

		// The radio item whose language code matches the default locale is selected; for example,
		// a German default selects the GERMANY item, whatever the country.
		for (Toggle t : toggleGroup.getToggles()) {
			RadioMenuItem item = (RadioMenuItem) t;
			if (((Locale) item.getUserData()).getLanguage().equals(Locale.getDefault().getLanguage())) {
				item.setSelected(true);
			}
		}
	}

	/**
	 * Rebuilds the Open Recent menu from scratch out of the application's file history; with an
	 * empty history the menu stays cleared and disabled.
	 */
	public void updateRecentOpenedItems() {
		LOGGER.fine(Arrays.toString(mainApplication.getFileHistory()
			.toArray(new String[0])));

		openRecentMenu.getItems().clear();
		openRecentMenu.setDisable(true);
		for (String path : mainApplication.getFileHistory()) {
			MenuItem menuItem = new MenuItem(path);

			menuItem.setOnAction((ActionEvent t) -> {
				// The file's existence is checked when the item is clicked, so a file deleted
				// since it was added to the history shows an error alert instead of being loaded.
				if (new File(path).exists()) {
					mainApplication.loadNetworkConfig(path);
					reload();
				} else {
					AlertUtils.showAlert(Alert.AlertType.ERROR,
						LocalizationUtils.getString("global.string.error"),
						LocalizationUtils.getString("errorText.fileNotFound"));
				}

			});
			openRecentMenu.getItems().add(menuItem);
			openRecentMenu.setDisable(false);
		}
	}

	@Override
	public void addDevice(DeviceInfo d) {
		networkConfig.addDevice(d);
	}

	@Override
	public void opened(URL address) {
		// The device is found by matching its address string against the URL's string form.
		DeviceInfo device = getDevice(address);
		if (device != null) {
			// Adds one to the device's call count, for example 3 becomes 4, before the list is
			// re-sorted.
			device.callsProperty().set(device.callsProperty().get() + 1);
			device.openProperty().set(true);
		}
		networkConfig.sortDevices();
		reload();
		// The main window is minimized whether or not a matching device was found.
		minimize();
	}

	@Override
	public void closed(URL address) {
		// Unlike opened, this call only reloads when a matching device exists.
		DeviceInfo device = getDevice(address);

		if (device != null) {
			device.openProperty().set(false);
			reload();
		}
	}


	public void setToolsMenuItemVisible(boolean b) {
		toolsMenuItem.setVisible(b);
	}

	/**
	 * The controller registers itself as a listener, then syncs the delete menu items with the new
	 * config.
	 */
	public void setNetworkConfig(NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
		selectionController.setNetworkConfig(networkConfig);
		networkConfig.addListener(this);
		configChanged();
	}

	/**
	 * Both child panes get the same launcher manager from the main application, so
	 * closeApplication can stop everything they launched.
	 */
	private void setAppletLauncherManager() {
		selectionController.setAppletLauncherManager(mainApplication.getAppletLauncherManager());
		scanController.setAppletLauncherManager(mainApplication.getAppletLauncherManager());
	}

	void setStartUtilities(StartUtilities startUtilities) {
		selectionController.setStartUtilities(startUtilities);
		scanController.setStartUtilities(startUtilities);
	}

	public void reload() {
		selectionController.reload();
		configChanged();
	}

	/**
	 * Linear search that returns the first device whose address equals the URL's string form, or
	 * null when none matches.
	 */
	private DeviceInfo getDevice(URL address) {
		DeviceInfo d = null;
		for (DeviceInfo dev : networkConfig.getDeviceList()) {
			if (dev.getAddress().equals(address.toString())) {
				d = dev;
				break;
			}
		}
		return d;
	}

	/**
	 * Returns true only when the user cancels, either with the Cancel button or by dismissing the
	 * Save As dialog; an unmodified config skips the prompt and returns false.
	 */
	public boolean storeNetworkConfig() {
		boolean canceled = false;

		if (mainApplication.networkConfig.isModified()) {

			ButtonType saveButtonType = new ButtonType(LocalizationUtils
				.getString("option.save"));
			ButtonType dontSaveButtonType = new ButtonType(LocalizationUtils
				.getString("option.dontSave"));
			ButtonType cancelButtonType = new ButtonType(LocalizationUtils
				.getString("option.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

			Optional<ButtonType> result = AlertUtils.showConfirmationAlert(
				LocalizationUtils.getString("option.title"), LocalizationUtils
					.getString("option.message"), saveButtonType,
				dontSaveButtonType, cancelButtonType);
			// With a valid path, saveNetworkConfig writes the config directly; otherwise the Save
			// As dialog decides, and dismissing it counts as cancelling.
			if (result.get() == saveButtonType) {
				if (mainApplication.isNetworkConfigPathValid()) {
					saveNetworkConfig();
				} else {
					if (!saveNetworkConfigAs()) {
						canceled = true;
					}
				}
			} else {
				// "Don't save" leaves canceled false, so callers go on without writing the config.
				if (result.get() == cancelButtonType) {
					canceled = true;
				}
			}
		}
		return canceled;
	}

	@Override
	public void configChanged() {
		// Delete-all is checked against the main application's config and is disabled only when
		// that config has no devices.
		deleteSelectedItem.setDisable(!selectionController.hasSelectedDevices());
		deleteAllDevices.setDisable(mainApplication.networkConfig.getDeviceList()
			.isEmpty());
	}

}
