/*
 * Builds Selenium WebDriver sessions for Internet Explorer, Chrome, Edge, Firefox and Safari for
 * the automation agent. At startup afterPropertiesSet points the WebDriverManager cache at a
 * drivers folder under the agent's driver directory and copies its timeout and proxy settings into
 * JVM system properties. getWebDriver first builds browser options through getCapabilities: vendor
 * defaults, profile settings, optional browser logging, then overrides from a JSON config file. It
 * then resolves a driver binary through WebDriverManager or a local file, starts a driver service
 * with retries, and registers the driver and service with BrowserControls. The fields driversPath,
 * disableWDM and captureBrowserLog are filled by afterPropertiesSet and read by every later call,
 * so that method must run first.
 */
package com.syvira.tac.framework.selenium.common.webdrivermanager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.BrowserOption;
import com.syvira.tac.common.dto.NameValuePair;
import com.syvira.tac.common.enums.OperatingSystem;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.IConfigFile;
import com.syvira.tac.framework.common.client.IAgentClient;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;

import io.github.bonigarcia.wdm.WebDriverManager;
import io.github.bonigarcia.wdm.config.DriverManagerType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.Platform;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.chromium.ChromiumOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeDriverService;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.GeckoDriverService;
import org.openqa.selenium.firefox.ProfilesIni;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerDriverService;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.AbstractDriverOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.service.DriverService;
import org.openqa.selenium.safari.SafariDriver;
import org.openqa.selenium.safari.SafariDriverService;
import org.openqa.selenium.safari.SafariOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Spring creates the named config bean before this one, because afterPropertiesSet reads its
 * settings at once.
 */
@Component
@DependsOn("loadConfigFile")
public class WebDriverSetup implements InitializingBean {

	/**
	 * The three constants name the kinds of name/value lists in the JSON browser config; the
	 * option helpers below compare them by string equality.
	 */
	private static final String OPTION_TYPE_CAPABILITIES = "capabilities";

	private static final String OPTION_TYPE_EXPERIMENTAL_OPTIONS = "experimentalOptions";

	private static final String OPTION_TYPE_PREFERENCES = "preferences";

	private static final Logger logger = LoggerFactory.getLogger(WebDriverSetup.class);

	@Autowired
	IAgentClient agentClient;

	@Autowired
	IConfigFile loadConfigFile;

	@Autowired
	BrowserControls browserControls;

	/**
	 * Set once in afterPropertiesSet; driversPath is handed to every WebDriverManager instance as
	 * its cache and resolution cache path.
	 */
	File driversFolder = null;
	String driversPath = null;
	/**
	 * Mirrors the wdm.disable setting; when true, getWebDriver never calls WebDriverManager.
	 */
	boolean disableWDM = false;

	/**
	 * Read by getCapabilities to decide whether browser console logging preferences are attached.
	 */
	private boolean captureBrowserLog = false;

	/**
	 * Runs once after injection; everything it sets is JVM-wide and shared by all later driver
	 * creations.
	 */
	public void afterPropertiesSet() throws Exception {

		driversFolder = new File(agentClient.getDriverDir(), "drivers");
		// Creates missing parent folders too; an existing folder is left unchanged.
		driversFolder.mkdirs();
		driversPath = driversFolder.getAbsolutePath();
		// System properties apply to the whole process, so every WebDriverManager use in this JVM
		// shares this cache location.
		System.setProperty("wdm.cachePath", driversPath);
		System.setProperty("wdm.resolutionCachePath", driversPath);
		logger.info("Setting WDM cachePath and resolutionCachePath to {}", driversPath);
		// WebDriverManager stays enabled unless the config sets wdm.disable to true.
		boolean disable = loadConfigFile.getPropertyAsBoolean("wdm.disable", false);
		captureBrowserLog = loadConfigFile.getPropertyAsBoolean("capture.log.browser", false);
		disableWDM = disable;

		// Timeout and proxy values matter only when WebDriverManager is used; each is copied only
		// when non-empty, so an empty entry keeps the library default.
		if (!disable) {
			/** SET SYSTEM PROPERTY USED BY WDM **/
			String wdmTimeout = loadConfigFile.getPropertyAsString("wdm.timeout");
			if (wdmTimeout != null && !wdmTimeout.isEmpty()) {
				System.setProperty("wdm.timeout", wdmTimeout);
			}
			String wdmProxy = loadConfigFile.getPropertyAsString("wdm.proxy");
			if (wdmProxy != null && !wdmProxy.isEmpty()) {
				System.setProperty("wdm.proxy", wdmProxy);
			}
			String wdmProxyUser = loadConfigFile.getPropertyAsString("wdm.proxyUser");
			if (wdmProxyUser != null && !wdmProxyUser.isEmpty()) {
				System.setProperty("wdm.proxyUser", wdmProxyUser);
			}
			String wdmProxyPass = loadConfigFile.getPropertyAsString("wdm.proxyPass");
			if (wdmProxyPass != null && !wdmProxyPass.isEmpty()) {
				System.setProperty("wdm.proxyPass", wdmProxyPass);
			}
		}
	}

	@EventListener
	public void onApplicationEvent(ContextRefreshedEvent event) {
	}

	/**
	 * Creates a WebDriver for the given browser, via WebDriverManager or local drivers
	 * 
	 * @param driverManagerType
	 * @param spyWeb
	 * @param configId
	 * @return
	 */
	public WebDriver getWebDriver(DriverManagerType driverManagerType, boolean spyWeb, Integer configId) {

		// Stays null unless the WebDriverManager branch is taken.
		WebDriverManager instance = null;

		// Options are built before the driver is resolved, so WebDriverManager receives them and
		// the same object is later cast to the vendor class that getCapabilities created for this
		// type.
		MutableCapabilities capabilities = getCapabilities(driverManagerType, spyWeb, configId);

		File driversFolder = new File(agentClient.getDriverDir(), "drivers");
		// Marker file named after the browser type; once written after a WebDriverManager failure,
		// every later call for that type skips straight to local drivers until the file is
		// removed.
		File failureFile = new File(driversFolder, "Skip-" + driverManagerType + ".txt");
		Object driver = null;

		// Checks run in order: WebDriverManager disabled, then a marker file, then Internet
		// Explorer, and only otherwise WebDriverManager.
		boolean tryLocal = false;
		if (disableWDM) {
			logger.warn("WDM disabled. Trying local drivers.");
			tryLocal = true;
		} else if (failureFile.exists()) {
			logger.warn("Failure file found {}. Trying local drivers.", failureFile);
			tryLocal = true;
		} else if (driverManagerType == DriverManagerType.IEXPLORER) {
			logger.info("{} is not supported by WDM. Using local drivers.", driverManagerType);
			tryLocal = true;
		} else {
			/** TRY WEBDRIVERMANAGER **/
			logger.info("Trying to get the WebDriver via WDM for {}.", driverManagerType);
			instance = WebDriverManager.getInstance(driverManagerType);
			instance.cachePath(driversPath);
			instance.resolutionCachePath(driversPath);

			if (capabilities != null) {
				instance.capabilities(capabilities);
			}
			// If no installed browser is found, this throws before any local fallback, so a
			// missing browser fails even when a local driver file exists.
			if (instance.getBrowserPath().isPresent()) {
				try {
					// setup resolves or downloads the driver binary into driversPath and points
					// Selenium at it.
					instance.setup();
				} catch (Exception wdme) {
					if (wdme.getCause() != null
							&& wdme.getCause().getClass().getName().contains("HttpHostConnectException")
							|| wdme.getMessage() != null && wdme.getMessage().contains("HttpHostConnectException")) {
					}

					// Any setup exception switches to local drivers and writes the marker, so
					// later calls no longer try WebDriverManager for this type.
					logger.error("Can't create WebDriver instance via WebDriverManager.", wdme);
					tryLocal = true;
					try {
						// createNewFile returns false if the marker already exists; an I/O failure
						// is only logged and the local fallback still proceeds.
						failureFile.createNewFile();
					} catch (IOException e) {
						logger.error("Can't create failure file {}", failureFile);
					}
				}
			} else {
				throw new TACException("Browser " + driverManagerType + " is not present in this system.");
			}
		}

		// The local driver is the configured driver path, or a fixed name in the drivers folder
		// with ".exe" added on Windows, e.g. drivers/chromedriver.exe. The system property tells
		// Selenium which binary to start.
		if (tryLocal) {
			/** TRY AUTOMATION ENGINE OWN WEB DRIVERS **/
			OperatingSystem os = CommonUtility.getOperatingSystem();
			logger.warn("Looking for local WebDrivers for current operating system : {}", os);
			String extension = "";
			// Example: on Windows the Chrome driver is looked up as chromedriver.exe, elsewhere as
			// chromedriver.
			if (os.equals(OperatingSystem.WINDOWS)) {
				extension = ".exe";
			}

			File driverFile = null;
			// Safari leaves driverFile null, so on the local path the existence check below
			// rejects it, as it does any type reaching the default case.
			switch (driverManagerType) {
			case IEXPLORER:
				driverFile = getLocalDriver(driverManagerType, "IEDriverServer" + extension);
				System.setProperty("webdriver.ie.driver", driverFile.getAbsolutePath());
				break;
			case CHROME:
				driverFile = getLocalDriver(driverManagerType, "chromedriver" + extension);
				System.setProperty("webdriver.chrome.driver", driverFile.getAbsolutePath());
				break;
			case EDGE:
				driverFile = getLocalDriver(driverManagerType, "msedgedriver" + extension);
				System.setProperty("webdriver.edge.driver", driverFile.getAbsolutePath());
				break;
			case FIREFOX:
				driverFile = getLocalDriver(driverManagerType, "geckodriver" + extension);
				System.setProperty("webdriver.gecko.driver", driverFile.getAbsolutePath());
				break;
			case SAFARI:
				break;
			default:
				logger.error("Browser type {} is not supported.", driverManagerType);
				break;
			}

			// A configured driver path that does not exist ends here too, with an exception
			// instead of a start attempt.
			if (driverFile == null || !driverFile.exists()) {
				logger.error("Browser type {} is NOT supported due to missing driver file at {}.", driverManagerType,
						driverFile);
				throw new TACException("Browser " + driverManagerType + " Driver is not present in this system.");
			}
			logger.info("Browser type {} is supported by Driver File {}.", driverManagerType, driverFile);
		}

		// Post-decrement with >= 0 lets the loop body run up to four times: the test sees 3, 2, 1
		// and 0, and the retry log shows 2, 1, 0 and -1.
		int retry = 3;

		/**
		 * Remote testing is switched off, so the remote branch below is never taken
		 */
		DriverService driverService = null;
		boolean isRealRemoteTesting = false;
		if (!isRealRemoteTesting) {
			while (retry-- >= 0) {
				try {

					// Each case builds a service on a free port with a 30-second start timeout,
					// starts it, and hands that exact service to the driver, so the driver process
					// is the one tracked here.
					switch (driverManagerType) {
					case IEXPLORER:
						driverService = new InternetExplorerDriverService.Builder().usingAnyFreePort()
								.withTimeout(Duration.ofSeconds(30)).build();
						driverService.start();
						driver = new InternetExplorerDriver((InternetExplorerDriverService) driverService,
								(InternetExplorerOptions) capabilities);
						break;
					case CHROME:

						driverService = new ChromeDriverService.Builder().usingAnyFreePort().withTimeout(Duration.ofSeconds(30))
								.build();
						driverService.start();
						driver = new ChromeDriver((ChromeDriverService) driverService, (ChromeOptions) capabilities);
						break;
					case EDGE:

						driverService = new EdgeDriverService.Builder().usingAnyFreePort().withTimeout(Duration.ofSeconds(30))
								.build();
						driverService.start();
						driver = new EdgeDriver((EdgeDriverService) driverService, (EdgeOptions) capabilities);
						break;
					case FIREFOX:

						driverService = new GeckoDriverService.Builder().usingAnyFreePort()
								.withTimeout(Duration.ofSeconds(30)).build();
						driverService.start();
						driver = new FirefoxDriver((GeckoDriverService) driverService, (FirefoxOptions) capabilities);
						break;
					case SAFARI:

						driverService = new SafariDriverService.Builder().usingAnyFreePort()
								.withTimeout(Duration.ofSeconds(30)).build();
						driverService.start();
						driver = new SafariDriver((SafariDriverService) driverService, (SafariOptions) capabilities);
						break;
					default:
						logger.error("Browser type {} is not supported.", driverManagerType);
						break;
					}

					// Reached only when driver creation threw nothing; BrowserControls keeps the
					// pair so the service can be managed with its driver.
					browserControls.setDriverService((WebDriver) driver, driverService);
				} catch (WebDriverException wde) {
					logger.error("Error with DriverService", wde);
					// Stops the half-started service so its process and port are released before
					// the next attempt.
					try {
						driverService.stop();
					} catch (Exception ex) {
						logger.error("Error stopping failed DriverService", ex);
					}
				} catch (IOException e) {
					logger.error("Error with DriverService", e);
				}

				// A running service is the success test for an attempt; anything else leads to
				// another pass while attempts remain.
				if (driverService.isRunning()) {
					break;
				} else {
					logger.error("Retrying DriverService creation #{}.", retry);
				}
			}

			// After the last attempt a stopped service is fatal, so no driver bound to a dead
			// service is returned.
			if (!driverService.isRunning()) {
				throw new TACException("DriverService is not running");
			}
		} else {
			DesiredCapabilities cap = new DesiredCapabilities(driverManagerType.getBrowserName(), "", Platform.ANY);
			try {
				driver = new RemoteWebDriver(new URL((String) capabilities.getCapability("url")), cap);
				browserControls.setDriverService((WebDriver) driver, DummyDriverService.getInstance());
			} catch (IOException e) {
				logger.error("Unable to initialize remote web driver", e);
			}
		}
		return (WebDriver) driver;
	}

	/**
	 * The local driver of the browser type: the path set in fw.web.<type>.driver-path (e.g.
	 * fw.web.chrome.driver-path=/usr/bin/chromedriver), otherwise the file in the drivers folder.
	 */
	private File getLocalDriver(DriverManagerType driverManagerType, String fileName) {
		String path = loadConfigFile.getPropertyAsString(
				String.format("fw.web.%s.driver-path", driverManagerType.getNameLowerCase()), null);
		// A configured path is used as given, with no existence check; getWebDriver checks the
		// returned file.
		return path != null ? new File(path) : new File(new File(agentClient.getDriverDir(), "drivers"), fileName);
	}

	/**
	 * Get WebDriver capabilities
	 * 
	 * @param driverManagerType
	 * @param spyWeb
	 * @param configId
	 * @return
	 */
	private MutableCapabilities getCapabilities(DriverManagerType driverManagerType, boolean spyWeb, Integer configId) {
		// Every case creates a MutableCapabilities subclass; an unlisted type leaves this null, so
		// getWebDriver skips passing options to WebDriverManager.
		Object options = null;
		// Prepared every time but attached only when logging capture is on and the browser has a
		// logging key.
		LoggingPreferences logPrefs = new LoggingPreferences();
		logPrefs.enable("browser", Level.ALL);
		// Each vendor expects its own capability name; Internet Explorer leaves this null, so it
		// never receives logging preferences.
		String loggingPrefKey = null;
		switch (driverManagerType) {
		case IEXPLORER:
			options = new InternetExplorerOptions();
			InternetExplorerOptions iOptions = (InternetExplorerOptions) options;
			// Internet Explorer automation needs zoom and protected-mode differences tolerated and
			// the window focused; SSL certificates are accepted through a raw capability.
			iOptions.ignoreZoomSettings();
			iOptions.introduceFlakinessByIgnoringSecurityDomains();
			iOptions.requireWindowFocus();
			iOptions.setCapability("acceptSslCerts", true);
			break;
		case CHROME:
			options = new ChromeOptions();
			ChromeOptions cOptions = (ChromeOptions) options;
			// Accepting insecure certificates lets tests reach hosts with self-signed
			// certificates; Edge, Firefox and Safari do the same below.
			cOptions.setAcceptInsecureCerts(true);
			updateChromeOptions(cOptions, driverManagerType);
			loggingPrefKey = "goog:loggingPrefs";
			break;
		case EDGE:
			options = new EdgeOptions();
			EdgeOptions eOptions = (EdgeOptions) options;
			eOptions.setAcceptInsecureCerts(true);
			updateEdgeOptions(eOptions, driverManagerType);
			loggingPrefKey = "ms:loggingPrefs";
			break;
		case FIREFOX:
			options = new FirefoxOptions();
			FirefoxOptions fOptions = (FirefoxOptions) options;
			fOptions.setAcceptInsecureCerts(true);
			updateFirefoxOptions(fOptions);
			loggingPrefKey = "loggingPrefs";
			break;
		case SAFARI:
			options = new SafariOptions();
			SafariOptions sOptions = (SafariOptions) options;
			sOptions.setAcceptInsecureCerts(true);
			updateSafariOptions(sOptions, driverManagerType);
			loggingPrefKey = "loggingPrefs";
			break;
		default:
			break;
		}

		// Both conditions are needed: without the key there is no capability name to use.
		if (captureBrowserLog && loggingPrefKey != null) {
			((MutableCapabilities) options).setCapability(loggingPrefKey, logPrefs);
			logger.info("Capture browser log is enabled");
		} else {
			logger.info("Capture browser log is disabled");
		}

		// The instanceof test is also false for null, so JSON overrides are applied only to the
		// five listed browser types.
		if (options instanceof AbstractDriverOptions) {
			updateBrowserOptions((AbstractDriverOptions) options, driverManagerType, spyWeb, configId);
		}

		return (MutableCapabilities) options;
	}

	/**
	 * Update browser option from config json
	 * 
	 * @param options
	 * @param driverManagerType
	 * @param spyWeb
	 * @param configId
	 */
	private void updateBrowserOptions(AbstractDriverOptions<?> options, DriverManagerType driverManagerType,
			boolean spyWeb, Integer configId) {
		// Null means no config file or a read failure; the browser then keeps only the defaults
		// set so far.
		BrowserOption browserOption = getBrowserOptions(driverManagerType, spyWeb, configId);
		// The same map is shared by the experimental and preferences passes, so Chromium ends with
		// one prefs map holding both, later entries overwriting earlier ones of the same name.
		Map<String, Object> prefs = new HashMap<>();
		if (browserOption == null) {
			return;
		}

		// Adding arguments
		updateArguments(options, browserOption.getArguments());
		// other capabilities
		updateBrowserNameValuePair(options, browserOption.getCapabilities(), OPTION_TYPE_CAPABILITIES);
		// experimental options
		updateExperimentalAndPrefOptions(options, browserOption.getExperimentalOptions(), prefs,
				OPTION_TYPE_EXPERIMENTAL_OPTIONS);
		// update preferences
		updateExperimentalAndPrefOptions(options, browserOption.getPreferences(), prefs, OPTION_TYPE_PREFERENCES);
	}

	/**
	 * Update experimental or preference options
	 * 
	 * @param options
	 * @param nameValuePairs
	 * @param prefs
	 * @param optionType
	 */
	private void updateExperimentalAndPrefOptions(AbstractDriverOptions<?> options,
			List<NameValuePair<String, Object>> nameValuePairs, Map<String, Object> prefs, String optionType) {
		// Experimental options always take this branch; preferences take it only for non-Firefox
		// browsers, so Firefox preferences use the branch below.
		if (OPTION_TYPE_EXPERIMENTAL_OPTIONS.equals(optionType)
				|| (optionType.equals(OPTION_TYPE_PREFERENCES) && options instanceof FirefoxOptions == false)) {
			// On Windows this turns forward slashes in the folder path into backslashes; on other
			// systems the path is unchanged.
			String downloadPath = getDownloadFolder().getAbsolutePath().replace('/', File.separatorChar);
			// Put before the config entries, so a config entry named download.default_directory
			// overrides the default download folder.
			prefs.put("download.default_directory", downloadPath);
			if (nameValuePairs != null) {
				for (NameValuePair<String, Object> nameValuePair : nameValuePairs) {
					// Only Chromium browsers can carry this map; for Firefox, Safari or Internet
					// Explorer each entry is logged as not added.
					if (options instanceof ChromiumOptions) {
						prefs.put(nameValuePair.getName(), nameValuePair.getValue());
						logger.info(" => {} = {}", nameValuePair.getName(), nameValuePair.getValue());
					} else {
						logger.warn("Below {} is not added to browser option.", optionType);
						logger.warn("[X] {} = {}", nameValuePair.getName(), nameValuePair.getValue());
					}
				}
			}
			// Setting the shared map again in the second pass stores the same map under prefs, now
			// with the preference entries added.
			if (options instanceof ChromiumOptions) {
				((ChromiumOptions) (Object) options).setExperimentalOption("prefs", prefs);
			}
		} else if (options instanceof FirefoxOptions) {
			// Firefox gets the download folder under three preference names, then the config
			// preferences, so config entries with those names take precedence.
			String downloadPath = getDownloadFolder().getAbsolutePath().replace('/', File.separatorChar);
			((FirefoxOptions) (Object) options).addPreference("browser.download.dir", downloadPath);
			((FirefoxOptions) (Object) options).addPreference("browser.download.downloadDir", downloadPath);
			((FirefoxOptions) (Object) options).addPreference("browser.download.defaultFolder", downloadPath);
			updateBrowserNameValuePair(options, nameValuePairs, OPTION_TYPE_PREFERENCES);
		}
	}

	/**
	 * Get downloads folder from local config if not exist then create
	 * 
	 * @return
	 */
	private File getDownloadFolder() {
		// Default is a downloads folder under the base directory; a downloads.folder test-run
		// property replaces it when test-run properties exist.
		String downloadsFolderPath = CommonUtility.getBaseDir() + "/downloads";

		if (agentClient.getTestRunProperties() != null) {
			downloadsFolderPath = agentClient.getTestRunProperties().getProperty("downloads.folder",
					downloadsFolderPath);
		}
		File downloadFolder = new File(downloadsFolderPath);
		// Building browser options therefore creates the download folder as a side effect.
		if (!downloadFolder.exists()) {
			downloadFolder.mkdirs();
		}

		return downloadFolder;
	}

	/**
	 * Update capabilities keys
	 * @param options
	 * @param nameValuePairs
	 * @param optionType
	 */
	private void updateBrowserNameValuePair(AbstractDriverOptions<?> options,
			List<NameValuePair<String, Object>> nameValuePairs, String optionType) {
		// Only the capabilities and preferences kinds are accepted; any other kind is logged as an
		// error and the list ignored.
		if (optionType != null && (OPTION_TYPE_CAPABILITIES.equals(optionType) || OPTION_TYPE_PREFERENCES.equals(optionType))) {
			if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
				logger.info("Adding {} to Browser Option", optionType);
				for (NameValuePair<String, Object> nameValuePair : nameValuePairs) {
					boolean added = true;

					if (OPTION_TYPE_CAPABILITIES.equals(optionType)) {
						// Capabilities apply to every browser type as raw capability entries.
						options.setCapability(nameValuePair.getName(), nameValuePair.getValue());
					} else if (OPTION_TYPE_PREFERENCES.equals(optionType)) {
						// Preferences are applied only to Firefox; for other browsers each entry
						// is logged as not added.
						if (options instanceof FirefoxOptions) {
							((FirefoxOptions) (Object) options).addPreference(nameValuePair.getName(),
									nameValuePair.getValue());
						} else {
							added = false;
						}
					}

					if (added) {
						logger.info(" => {} = {}", nameValuePair.getName(), nameValuePair.getValue());
					} else {
						logger.warn("Below {} is not added to browser option.", optionType);
						logger.warn("[X] {} = {}", nameValuePair.getName(), nameValuePair.getValue());
					}
				}
			}
		} else {
			logger.error("Unknown Browser option type : {}. Skipping updation of web config json.", optionType);
		}
	}

	/**
	 * Reads browser options from file configured in file or from data dir
	 * 
	 * @param driverManagerType
	 * @return
	 */
	private BrowserOption getBrowserOptions(DriverManagerType driverManagerType, boolean spyWeb, Integer configId) {
		String configFile = null;
		File browserOptionFile = null;

		// Example: configId 42 gives 42_config.json; a null configId with Chrome gives
		// web_CHROME_config.json.
		configFile = configId != null ? configId + "_config.json"
				: "web_" + driverManagerType.name() + "_config.json";

		logger.info("Config file : {}", configFile);

		// Spy runs read from a spy-web config folder under the resource directory; normal runs
		// read from the logs folder.
		if (spyWeb) {
			browserOptionFile = new File(agentClient.getResourceDir() + File.separator + "spy-web config" + File.separator + configFile);
		} else {
			browserOptionFile = new File(agentClient.getLogsFolder(), configFile);
		}

		logger.info("Log path : {}", agentClient.getLogsFolder());
		logger.info("Browser Option File : {}", browserOptionFile);

		// A missing file is not an error; the browser simply starts without JSON overrides.
		if (!browserOptionFile.exists()) {
			logger.warn("'{}' was not found at : {}", configFile, browserOptionFile);
			return null;
		} else {
			logger.info("'{}' found at : {}", configFile, browserOptionFile);
		}

		ObjectMapper mapper = new ObjectMapper();
		try {
			// The agent client is called with the file name before the file is parsed.
			agentClient.updateConfigExpressions(configFile);
			return mapper.readValue(browserOptionFile, BrowserOption.class);
		} catch (IOException e) {
			logger.error("Error occurred while reading the configFile:{}", configFile, e);
		}
		return null;
	}

	/**
	 * Add required arguments to browser option
	 * 
	 * @param options
	 * @param args
	 */
	private void updateArguments(AbstractDriverOptions<?> options, List<String> args) {
		// Only Chromium (Chrome and Edge) and Firefox options accept arguments here; other
		// browsers receive none.
		if (args != null) {
			if (options instanceof ChromiumOptions) {
				ChromiumOptions<?> chromiumOptions = (ChromiumOptions) (Object) options;
				chromiumOptions.addArguments(args);
			}
			if (options instanceof FirefoxOptions) {
				FirefoxOptions fireFoxOptions = (FirefoxOptions) (Object) options;
				fireFoxOptions.addArguments(args);
			}
			logger.info("Following arguments are added to BrowserOption : {}", args);
		}
	}

	/**
	 * Updates chrome options with the profile settings from the config
	 * 
	 * @param chromeOption
	 */
	private void updateChromeOptions(ChromeOptions chromeOption, DriverManagerType type) {
		// Chrome adds only profile and user-data-dir arguments beyond the defaults set in
		// getCapabilities.
		buildProfilePath(chromeOption, type);
	}

	private void updateEdgeOptions(EdgeOptions edgeOption, DriverManagerType type) {
		// Edge options
		buildProfilePath(edgeOption, type);
	}

	private void updateFirefoxOptions(FirefoxOptions firefoxOption) {
		// The key always uses firefox; the value names a profile that ProfilesIni looks up among
		// the installed Firefox profiles.
		String profile = loadConfigFile.getPropertyAsString("fw.web.firefox.profile-directory", null);
		if (profile != null) {
			ProfilesIni profileIni = new ProfilesIni();
			FirefoxProfile firefoxProfile = profileIni.getProfile(profile);
			firefoxOption.setProfile(firefoxProfile);
			logger.info("Firefox Profile set to {}", profile);
		}
	}

	private void updateSafariOptions(SafariOptions safariOption, DriverManagerType type) {
		// Safari reuses the same key names as Chromium, but the profile value becomes
		// customDataDir and the user-data-dir value becomes customCacheDir.
		String profileKey = String.format("fw.web.%s.profile-directory", type.getNameLowerCase());
		String userDataDirKey = String.format("fw.web.%s.user-data-dir", type.getNameLowerCase());

		String profile = loadConfigFile.getPropertyAsString(profileKey, null);
		String userDataDir = loadConfigFile.getPropertyAsString(userDataDirKey, null);
		Map<String, Object> safariPrefs = new HashMap<String, Object>();
		if (profile != null) {
			safariPrefs.put("customDataDir", profile);
			logger.info("Browser user data dir (customDataDir) set to {}", profile);
		}
		if(userDataDir != null) {
			safariPrefs.put("customCacheDir", userDataDir);
			logger.info("Browser user cache dir (customCacheDir) set to {}", userDataDir);
		}
		// The safari:options capability is set only when at least one of the two settings is
		// present.
		if(safariPrefs.size()>0) {
			safariOption.setCapability("safari:options", safariPrefs);
		}
	}

	/**
	 * Keys use the lower-case browser name, e.g. fw.web.edge.user-data-dir=/tmp/ud adds the
	 * argument --user-data-dir=/tmp/ud; each argument is added only when its key is set.
	 */
	private void buildProfilePath(ChromiumOptions<?> options, DriverManagerType type) {
		String profileKey = String.format("fw.web.%s.profile-directory", type.getNameLowerCase());
		String userDataDirKey = String.format("fw.web.%s.user-data-dir", type.getNameLowerCase());

		String profile = loadConfigFile.getPropertyAsString(profileKey, null);
		String userDataDir = loadConfigFile.getPropertyAsString(userDataDirKey, null);
		if (profile != null) {
			options.addArguments("--profile-directory=" + profile);
			logger.info("Browser profile (--profile-directory) set to {}", profile);
		}
		if (userDataDir != null) {
			options.addArguments("--user-data-dir=" + userDataDir);
			logger.info("Browser user data dir (--user-data-dir) set to {}", userDataDir);
		}
	}

}
