/*
 * Reads and changes where browsers save downloads on Windows, and launches a browser pointed at a
 * page served by the local agent. For Internet Explorer the download folder is a registry value
 * under the current user. For Chrome and Edge it is a field in the profile's JSON Preferences
 * file, whose folder is chosen from the App Paths registry entry. setDownloadLocation returns the
 * previous folder so a caller can restore it later, and getDownloadLocation falls back to the
 * user's Downloads folder. configureBrowserProfile builds a command line from the static config,
 * or from defaults when no config was set, then starts the browser process.
 */
package com.syvira.tac.common.windows;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.enums.Browser;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.IConfigFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsBrowserUtil {
	private static final Logger logger = LoggerFactory.getLogger(WindowsBrowserUtil.class);
	/**
	 * Shared by every static call and null until setConfigFile runs; while null,
	 * configureBrowserProfile uses the browser's default executable, no extra options and the
	 * default agent URL.
	 */
	private static IConfigFile configFile = null;
	
	public static void setConfigFile(IConfigFile config) {
		configFile = config;
	}

	public static File getUserDownloadsFolder() {
		return new File(System.getProperty("user.home"), "Downloads");
	}

	/**
	 * Returns the folder in use before the change, or null when it could not be read, when the
	 * browser is neither IE, Chrome nor Edge, or when the Chromium path declines to act (any
	 * framework other than "uft").
	 */
	public static File setDownloadLocation(Browser browser, File downloadLocation, String frameworkName) {
		File oldLocation = null;
		if (browser == Browser.IE) {
			// The registry holds a native Windows path, so forward slashes become backslashes:
			// "C:/work/dl" is stored as "C:\work\dl".
			String nativePath = downloadLocation.getAbsolutePath().replace('/', '\\');
			try {
				String oldValue = WindowsRegistry.getValue("HKEY_CURRENT_USER\\Software\\Microsoft\\Internet Explorer\\Main",
						"Default Download Directory", null);
				// With no registry value IE saves to the user's Downloads folder, so that folder
				// is reported as the old location.
				if (oldValue == null) {
					oldLocation = getUserDownloadsFolder();
				} else {
					oldLocation = new File(oldValue);
				}
			} catch (Exception e) {
				logger.info("Error reading old download folder value from registry for IExplorer.", e);
			}
			// The write is attempted even when the read above failed; each failure is only logged.
			try {
				WindowsRegistry.setValue("HKEY_CURRENT_USER\\Software\\Microsoft\\Internet Explorer\\Main",
						"Default Download Directory", nativePath);
			} catch (Exception e) {
				logger.info("Error writing download folder value to registry for IExplorer.", e);
			}
		} else if (browser == Browser.CHROME || browser == Browser.EDGE) {
			oldLocation = setChromiumDownloadLocation(browser, downloadLocation, frameworkName, false);
		}
		return oldLocation;
	}

	/**
	 * Never returns null, because every miss ends in the Downloads fallback. When otherOptions is
	 * given, prompt_for_download and always_open_pdf_externally are copied into it, each
	 * defaulting to false if its section exists but the key does not.
	 */
	public static File getDownloadLocation(Browser browser, Map<String, Object> otherOptions) {
		File downloadLocation = null;
		if (browser == Browser.IE) {
			try {
				String value = WindowsRegistry.getValue("HKEY_CURRENT_USER\\Software\\Microsoft\\Internet Explorer\\Main",
						"Default Download Directory", null);
				if (value != null) {
					downloadLocation = new File(value);
				}
			} catch (Exception e) {
				logger.info("Error reading old download folder value from registry for IExplorer.", e);
			}
		} else if (browser == Browser.CHROME || browser == Browser.EDGE) {
			File prefFile = getChromiumPreferencesLocation(browser, false);
			if (prefFile != null && prefFile.exists()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> preferences = null;
				try {
					// A missing, unreadable or malformed file, or a value of an unexpected type,
					// lands in the catch below and leaves the location null.
					preferences = new ObjectMapper().readValue(prefFile, new TypeReference<Map<String, Object>>(){});
					@SuppressWarnings("unchecked")
					Map<String, Object> downloadPrefs = (Map<String, Object>) preferences.get("download");
					if (downloadPrefs != null) {
						String value = (String) downloadPrefs.get("default_directory");
						if (value != null) {
							downloadLocation = new File(value);
						}
						if (otherOptions != null) {
							otherOptions.put("prompt_for_download", (downloadPrefs.getOrDefault("prompt_for_download", false)));
						}
					}
					if (otherOptions != null) {
						@SuppressWarnings("unchecked")
						Map<String, Object> plugins = (Map<String, Object>) preferences.get("plugins");
						if (plugins != null) {
							otherOptions.put("always_open_pdf_externally", (plugins.getOrDefault("always_open_pdf_externally", false)));
						}
					}
				} catch (Exception e) {
					logger.error("Error parsing Preferences file", e);
				}
			} 
		}
		if (downloadLocation == null) {
			downloadLocation = getUserDownloadsFolder();
		}
		return downloadLocation;
	}

	/**
	 * Points the Chromium profile at downloadLocation, forces a download prompt and opens PDFs
	 * externally. It returns the previous default_directory, or null when there was none.
	 */
	private static File setChromiumDownloadLocation(Browser browser, File downloadLocation, String frameworkName, boolean newProfile) {
		// Browser preferences are only changed for the "uft" framework
		if (!"uft".equals(frameworkName)) {
			return null;
		}
		File oldLocation = null;
		if (browser == Browser.CHROME || browser == Browser.EDGE) {
			File profFolder = null;
			File prefFile = null;
			if (newProfile) {
				profFolder = new File(CommonUtility.getBaseDir(), "browser-profiles/" + browser.name());
				prefFile = new File(profFolder, "Default/Preferences");
				// When the profile folder is absent the browser is launched through
				// configureBrowserProfile(browser), and this call blocks until that process exits.
				if (profFolder != null && !profFolder.exists()) {
					configureBrowserProfile(browser);
				}
			} else {
				prefFile = getChromiumPreferencesLocation(browser, newProfile);
			}
			if (prefFile != null && prefFile.exists()) {
				try {
					// The seconds-resolution timestamp keeps backups from runs in different
					// seconds apart; a failed backup only warns and the rewrite still proceeds.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String prefFileBackup = prefFile.getAbsolutePath() + ".backup-" + sdf.format(new Date());
					FileUtils.copyFile(prefFile, new File(prefFileBackup));
				} catch (IOException e1) {
					logger.warn("Can't backup the Chrome/Edge preference file. {}", prefFile.getAbsolutePath(), e1);
				}

				@SuppressWarnings("unchecked")
				Map<String, Object> preferences = null;
				try {
					preferences = new ObjectMapper().readValue(prefFile, new TypeReference<Map<String, Object>>(){});
					@SuppressWarnings("unchecked")
					Map<String, Object> downloadPrefs = (Map<String, Object>) preferences.get("download");
					// A profile that has never downloaded may lack this section, so an empty one
					// is created for the puts below.
					if (downloadPrefs == null) {
						downloadPrefs = new LinkedHashMap<>();
					}
					String value = (String) downloadPrefs.get("default_directory");
					if (value != null) {
						oldLocation = new File(value);
					}
					downloadPrefs.put("default_directory", downloadLocation.getAbsolutePath());
					downloadPrefs.put("prompt_for_download", true);
					preferences.put("download", downloadPrefs);

					@SuppressWarnings("unchecked")
					Map<String, Object> plugins = (Map<String, Object>) preferences.get("plugins");
					if (plugins == null) {
						plugins = new LinkedHashMap<>();
					}
					plugins.put("always_open_pdf_externally", true);
					preferences.put("plugins", plugins);

					// The same content is also written to a ".tac-updated" copy beside the
					// Preferences file.
					new ObjectMapper().writeValue(prefFile, preferences);
					new ObjectMapper().writeValue(new File(prefFile.getAbsolutePath() + ".tac-updated"), preferences);
				} catch (Exception e) {
					logger.error("Error parsing / writing Preferences file", e);
				}
			}
		}
		return oldLocation;
	}

	public static void deleteBrowserProfile(Browser browser) {
		if (browser == Browser.CHROME || browser == Browser.EDGE) {
			File profFolder = new File(CommonUtility.getBaseDir(), "browser-profiles/" + browser.name());
			if (profFolder.exists()) {
				try {
					// File.delete removes only an empty directory, so the contents are cleared
					// first.
					FileUtils.cleanDirectory(profFolder);
					profFolder.delete();
				} catch (IOException e) {
					logger.error("Unable to delete the browser profile folder.");
				}
			}
		}
	}

	/**
	 * Starts the browser on the given page without waiting for it to close.
	 */
	public static void openBrowserProfile(Browser browser, String htmlFile) {
		configureBrowserProfile(browser, true, false, htmlFile);
	}

	public static void configureBrowserProfile(Browser browser) {
		configureBrowserProfile(browser, false, false);
	}

	public static void configureBrowserProfile(Browser browser, boolean forceOpenAndNoWait, boolean newProfile) {
		configureBrowserProfile(browser, forceOpenAndNoWait, newProfile, null);
	}

	/**
	 * With newProfile false, profFolder stays null, so the browser always launches and gets no
	 * --user-data-dir. With newProfile true, an existing profile folder only logs a warning unless
	 * forceOpenAndNoWait is set.
	 */
	public static void configureBrowserProfile(Browser browser, boolean forceOpenAndNoWait, boolean newProfile, String htmlFile) {
		File profFolder = null;
		File prefFile = null;
		if (newProfile) {
			profFolder = new File(CommonUtility.getBaseDir(), "browser-profiles/" + browser.name());
			prefFile = new File(profFolder, "Default/Preferences");
		}
		if (!forceOpenAndNoWait && profFolder != null && profFolder.exists()) {
			logger.warn("{} browser profile folder exists at \"{}\". To reconfigure the browser, you can delete this folder and restart the agent.", browser, profFolder.getAbsolutePath());
		} else {
			String commandKey = String.format("agent.browser.%s.command", browser.name());
			String optionKey = String.format("agent.browser.%s.options", browser.name());
			String command = null;
			String option = null;
			String agentTestUrl = null;
			if (configFile != null) {
				command =	configFile.getPropertyAsString(commandKey);
				option =	configFile.getPropertyAsString(optionKey);
				String agentUrlForFrameworks = configFile.getPropertyAsString("agentUrlForFrameworks");
				if (agentUrlForFrameworks != null) {
					// A configured URL ending in "/agent/v1" is cut back to its base, and the
					// slash added below makes it ready for a page name.
					agentTestUrl = agentUrlForFrameworks.replace("/agent/v1", "");
				}
			}
			
			if ( command == null) {
				command = browser.getExecutable();
			}
			if (agentTestUrl == null) {
				agentTestUrl = "http://127.0.0.1:8089/";
			}
			if (agentTestUrl != null && !agentTestUrl.endsWith("/")) {
				agentTestUrl += "/";
			}
			if (htmlFile == null) {
				if (browser == Browser.CHROME) {
					agentTestUrl += "tac-chrome-browser.html";
				} else if (browser == Browser.EDGE) {
					agentTestUrl += "tac-edge-browser.html";
				} else {
					agentTestUrl += "tac-browser.html";
				}
			} else {
				agentTestUrl += htmlFile;
			}

			List<String> finalCommand = new ArrayList<>();
			File exeFile = null;
			logger.info("command: {}", command);
			if (command != null) {
				// If the configured or default command is not an existing file, the App Paths
				// folder for the executable is looked up and the executable name joined to it.
				exeFile = new File(command);
				if (!exeFile.exists()) {
					exeFile = getAppPathLocation(browser.getExecutable());
					if (exeFile != null) {
						exeFile = new File(exeFile, browser.getExecutable());
					}
				}
			}
			if (exeFile == null || !exeFile.exists()) {
				logger.error("Unable to find the Browser executable file: {}.  Try setting the property '{}' in agent.properties file.", exeFile, commandKey);
			}

			if (exeFile != null && exeFile.exists()) {
				finalCommand.add(exeFile.getAbsolutePath());
			} else if (CommonUtility.isWindows()) {
				finalCommand.add("cmd.exe");
				finalCommand.add("/c");
				finalCommand.add("start");
				if (browser == Browser.CHROME) {
					finalCommand.add("chrome");
				} else if (browser == Browser.EDGE) {
					finalCommand.add("msedge");
				} else if (browser == Browser.FIREFOX) {
					finalCommand.add("firefox");
				} else {
					finalCommand.add("chrome");
				}
			} else if (CommonUtility.isMac()) {
				// On macOS the URL has to come before "--args", because everything after it is
				// passed to the application. The contains check below then keeps the URL from
				// being added twice.
				finalCommand.add("open");
				finalCommand.add("-a");
				finalCommand.add(browser.getMacAppName());
				finalCommand.add(agentTestUrl);
				if ((option != null && !option.isEmpty()) || profFolder != null) {
					finalCommand.add("--args");
				}
			}
			if (!finalCommand.contains(agentTestUrl)) {
				finalCommand.add(agentTestUrl);
			}
			if ((option != null && !option.isEmpty())) {
				// Each space-separated token becomes its own argument, so an option value
				// containing spaces is split apart.
				String[] options = option.split(" ");
				for(String opt: options) {
					finalCommand.add(opt);
				}
			}
			if (profFolder != null) {
				finalCommand.add("--user-data-dir=" + profFolder.getAbsolutePath());
			}

			try {
				logger.info("Opening browser with command: {}", finalCommand);
				// inheritIO sends the browser's output to this process's console. When not forced,
				// waitFor blocks until the browser exits, and an interruption is logged like any
				// other failure.
				Process proc = new ProcessBuilder(finalCommand).inheritIO().start();
				if (!forceOpenAndNoWait) {
					proc.waitFor();
					logger.warn("Browser is closed.");
				}
			} catch (Exception e) {
				logger.error("Error opening browser with new user data directory.", e);
			}
		}
	}

	/**
	 * Reads the "Path" value (the folder holding the executable) from App Paths, trying the
	 * current user before the machine-wide key. It returns null off Windows or when neither key
	 * has the value.
	 */
	private static File getAppPathLocation(String executable) {
		File f = null;
		if (CommonUtility.isWindows()) {
			String value = WindowsRegistry.getValue("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\App Paths\\" + executable, "Path", null);
			if (value == null) {
				value = WindowsRegistry.getValue("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\App Paths\\" + executable, "Path", null);
			}
			if (value != null) {
				f = new File(value);
			}
		}
		return f;
	}

	/**
	 * Returns the agent-owned profile's Preferences when newProfile is set and that file exists,
	 * otherwise the Preferences of the user's default profile for the detected channel. It returns
	 * null for browsers other than Chrome and Edge.
	 */
	private static File getChromiumPreferencesLocation(Browser browser, boolean newProfile) {
		File prefFile = null;
		if (newProfile) {
			File profFile = new File(CommonUtility.getBaseDir(), "browser-profiles/" + browser.name());
			prefFile = new File(profFile, "Default/Preferences");
			if (prefFile != null && prefFile.exists()) {
				return prefFile;
			}
		}
		String executable = browser.getExecutable();

		String appName = null;
		String companyName = null;
		if (browser == Browser.CHROME) {
			appName = "Chrome";
			companyName = "Google";
		} else if (browser == Browser.EDGE) {
			appName = "Edge";
			companyName = "Microsoft";
		} else {
			return null;
		}
		File f = getAppPathLocation(executable);
		String deliveryType = "";
		if (f != null) {
			String path = f.getAbsolutePath();
			// Checked in this order, so a path holding both "Beta" and "Canary" counts as Beta.
			if (path.contains("Beta")) {
				deliveryType = "Beta";
			} else if (path.contains("SxS")) {
				deliveryType = "SxS";
			} else if (path.contains("Canary")) {
				deliveryType = "Canary";
			}
		}
		// The leading space is added only for a channel, so stable Edge gives "Microsoft/Edge/User
		// Data/…" while a Beta install gives "Microsoft/Edge Beta/User Data/…".
		if (deliveryType.length() > 0) {
			deliveryType = " " + deliveryType;
		}
		prefFile = new File(System.getProperty("user.home"), "AppData/Local/" + companyName + "/" + appName + deliveryType + "/User Data/Default/Preferences");
		logger.info("{} Browser 'Preferences' file = {}", browser, prefFile.getAbsolutePath());
		return prefFile;
	}

	/**
	 * Prints the Downloads fallback and each non-Firefox browser's current download folder, plus
	 * any options that were read.
	 */
	public static void main1(String[] args) throws Exception {
		System.out.println("User Downloads location = " + getUserDownloadsFolder());
		for (Browser b : Browser.values()) {
			if (b != Browser.FIREFOX) {
				Map<String, Object> options = new HashMap<>();
				System.out.println(b + " Downloads location = " + getDownloadLocation(b, options));
				if (options.size() > 0) {
					System.out.println("   > Options: " + options );
				}
			}
		}
	}

	/**
	 * Launches Chrome on its agent page without waiting, using defaults, since no config is set
	 * here.
	 */
	public static void main(String[] args) throws Exception {
		openBrowserProfile(Browser.CHROME, "tac-chrome-browser.html");
	}
}
