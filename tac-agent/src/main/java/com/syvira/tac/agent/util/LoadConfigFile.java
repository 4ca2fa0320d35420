package com.syvira.tac.agent.util;

import com.syvira.tac.agent.AgentApplication;
import com.syvira.tac.common.common.AgentCondition;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.messages.MessageUtils;
import com.syvira.tac.common.servlet.BasicAuthRequestFilter;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.CompareUtility;
import com.syvira.tac.common.util.IConfigFile;
import com.syvira.tac.common.windows.WindowsBrowserUtil;
import com.syvira.tac.framework.common.util.FrameworkSpringConfiguration;
import com.syvira.tac.attributemap.ConfigFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.jasypt.properties.EncryptableProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;

/**
 * This class holds the implementation for loading the agent properties and handling the agent ID provided in the properties.
 */
@Component
@Conditional(AgentCondition.class)
public class LoadConfigFile implements IConfigFile {

	private static final Logger logger = LoggerFactory.getLogger(LoadConfigFile.class);

	/**
	 * Holds only the packaged defaults. removeUnchangedDefaultProperties compares against it, so
	 * it must never receive values loaded from the user files.
	 */
	private final Properties configDefaultsProp = new EncryptableProperties(FrameworkSpringConfiguration.stringEncryptor());
	/**
	 * Values are layered in order: packaged defaults, then the standard file (only when a provided
	 * file is used), then the active file. A key loaded later overrides the earlier value.
	 * EncryptableProperties decrypts encrypted values when they are read.
	 */
	private final Properties configProp = new EncryptableProperties(FrameworkSpringConfiguration.stringEncryptor());
	private static boolean errorDisplayedOnce = false;
	/**
	 * Holds the agent ID per thread. getAgentId throws on any thread that has not set it.
	 */
	private static ThreadLocal<String> currentAgentId = new ThreadLocal<>();
	/**
	 * The lazy singleton is separate from the Spring-created bean. The two may be distinct
	 * objects, each loaded from the files on its own.
	 */
	private static LoadConfigFile INSTANCE = null;

	@Autowired
	RestUtil restUtil;

	/**
	 * The steps run in a fixed order: load defaults, seed the user file if it is missing, load the
	 * file(s), then drop blank keys. Each later load overrides keys from the earlier ones.
	 */
	LoadConfigFile() {

		try (InputStream input = LoadConfigFile.this.getClass().getClassLoader().getResourceAsStream("tac-agent-defaults.properties")) {

			/* Load default agent properties. */
			if (input.available() > 0) {
				// If the resource is missing, input is null and the call throws. The catch logs
				// it, and the defaults stay empty.
				this.configDefaultsProp.load(input);
				// configProp starts as a copy of the defaults so that keys in the user files
				// override them.
				this.configProp.putAll(this.configDefaultsProp);
			}

		} catch (Exception e) {
			logger.error("Inside LoadConfigFile constructor - can't load tac-agent-defaults.properties file", e);
		}

		String agentConfigurationFile = ConfigFiles.AGENT_CONFIG_FILE;
		String paramAgentConfigurationFile = AgentApplication.getProvidedConfigFile();
		boolean useProvidedConfig = false;
		if (paramAgentConfigurationFile != null) {
			logger.warn("Agent properties configuration file is different: {}", paramAgentConfigurationFile);
			agentConfigurationFile = paramAgentConfigurationFile;
			useProvidedConfig = true;
		}

		/* Load user specific agent properties. */
		File agentPropsFileObj = new File(agentConfigurationFile);
		// A missing file is seeded from init-agent.properties. This gives the load below, and the
		// FileReader in writePropertyFile, a file to read.
		if (!agentPropsFileObj.exists()) {

			/* Copy the init agent properties file as default properties. */
			try (InputStream inputStr = LoadConfigFile.class.getClassLoader().getResourceAsStream("init-agent.properties");
					FileOutputStream defaultProps = new FileOutputStream(agentPropsFileObj);) {

				FileCopyUtils.copy(inputStr, defaultProps);

			} catch (Exception e) {
				logger.error("Error creating agent.properties from the init-agent.properties.", e);
			}

		}

		if (useProvidedConfig) {
			// The standard file is read before the provided one, so keys present in both take the
			// provided file's value.
			try (InputStream input = new FileInputStream(ConfigFiles.AGENT_CONFIG_FILE);) {

				if (input.available() > 0) {
					this.configProp.load(input);
				}

			} catch (Exception e) {
				// Once setErrorDisplayedOnce(true) has been called, load failures here are no
				// longer logged.
				if (!errorDisplayedOnce) {
					logger.error("Inside LoadConfigFile constructor - can't load '{}' file", ConfigFiles.AGENT_CONFIG_FILE, e);
				}
			}
		}

		try (InputStream input = new FileInputStream(agentPropsFileObj);) {

			if (input.available() > 0) {
				this.configProp.load(input);
			}

		} catch (Exception e) {
			if (!errorDisplayedOnce) {
				logger.error("Inside LoadConfigFile constructor - can't load '{}' file", agentPropsFileObj, e);
			}
		}

		String serverUrl = this.configProp.getProperty("agent.serverUrl");
		// Whitespace-only values are removed, so getters return null or the caller's default
		// instead of a blank string.
		if (serverUrl != null && serverUrl.trim().length() == 0) {
			this.configProp.remove("agent.serverUrl");
		}

		String agentId = this.configProp.getProperty("agent.agentId");
		if (agentId == null || (agentId != null && agentId.trim().length() == 0)) {
			this.configProp.remove("agent.agentId");

		} else {
			// A non-blank ID is published when the instance is constructed. init publishes it
			// again after a possible server conversion.
			System.setProperty("CURRENT_AGENT_ID", agentId);
			BasicAuthRequestFilter.setAgentId(agentId);
		}

		String tenantId = this.configProp.getProperty("agent.tenantId");
		if (tenantId != null && tenantId.trim().length() == 0) {
			this.configProp.remove("agent.tenantId");
		}

		WindowsBrowserUtil.setConfigFile(this);
	}

	public static LoadConfigFile getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new LoadConfigFile();
		}

		return INSTANCE;
	}

	public static void refresh() {
		// The next getInstance rereads the files. References to the old instance that are already
		// held elsewhere keep the old values.
		INSTANCE = null;

		try {
			((RestUtil) AutowireHelperUtil.getBeanObj(RestUtil.class)).refresh();
		} catch (Exception e) {
			logger.error("Unable to refresh RestUtil", e);
		}
	}

	/*
	 * Returns the property value for the given key.
	 */
	@Override
	public String getPropertyAsString(String propertyName) {
		return getPropertyAsString(propertyName, null);
	}

	/*
	 * Returns the property value for the given key; If no value is found, the
	 * given default value will be returned.
	 */
	@Override
	public String getPropertyAsString(String propertyName, String defaultValue) {
		return this.configProp.getProperty(propertyName, defaultValue);
	}

	/*
	 * Returns the property value as Integer for the given key.
	 */
	@Override
	public Integer getPropertyAsIntger(String propertyName) {
		return getPropertyAsIntger(propertyName, null);
	}

	/*
	 * Returns the property value as Integer for the given key; If no value is
	 * found or it is not a number, the given default value will be returned.
	 */
	@Override
	public Integer getPropertyAsIntger(String propertyName, Integer defaultValue) {

		String propertyValue = this.configProp.getProperty(propertyName);

		if (propertyValue == null)
			return defaultValue;

		try {
			// Surrounding whitespace is not trimmed. For example, " 5" fails to parse and returns
			// the default.
			return Integer.parseInt(propertyValue);

		} catch (NumberFormatException e) {
			return defaultValue;
		}

	}

	/*
	 * Returns the property value as Boolean for the given key.
	 */
	@Override
	public Boolean getPropertyAsBoolean(String propertyName) {
		return getPropertyAsBoolean(propertyName, null);
	}

	/*
	 * Returns the property value as Boolean for the given key; If no value is
	 * found, the given default value will be returned.
	 */
	@Override
	public Boolean getPropertyAsBoolean(String propertyName, Boolean defaultValue) {
		String propertyValue = this.configProp.getProperty(propertyName);

		if (propertyValue == null)
			return defaultValue;

		try {
			// Once the key is present, any value other than "true" (ignoring case) gives false,
			// never the default.
			return Boolean.parseBoolean(propertyValue);

		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static void setErrorDisplayedOnce(boolean errorDisplayed) {
		errorDisplayedOnce = errorDisplayed;
	}

	/**
	 * Returns the server URL.
	 *
	 * @return server URL.
	 */
	public String getServerUrl() {
		return getInstance().getPropertyAsString("agent.serverUrl");
	}

	/**
	 * Returns the agent ID for the TAC agent.
	 *
	 * @return agent ID.
	 */
	public Optional<String> getAgentIdFromProperty() {
		// agent.agentId wins. Otherwise the first element of agent.agentIds is used, and HashSet
		// order is not defined.
		Optional<String> agentId = Optional.ofNullable(getInstance().getPropertyAsString("agent.agentId"));

		if (!agentId.isPresent()) {
			Set<String> agentIdsSet = getAgentIds();
			if (agentIdsSet != null && !agentIdsSet.isEmpty())
				agentId = agentIdsSet.stream().findFirst();
		}

		return agentId;
	}

	/**
	 * Returns the agent IDs which are mentioned in agent.properties file.
	 *
	 * return the list of agent IDs.
	 */
	public Set<String> getAgentIds() {
		// Despite the method name, this returns the raw strings.
		return getInstance().getPropertyAsSetofInteger("agent.agentIds");
	}

	/**
	 * Returns the agent IDs list including the agent ID from agent.agentId.
	 *
	 * Returns the list of agent IDs.
	 */
	public Set<String> getMasterAgentIds() {
		Set<String> agentIds = getAgentIds();
		// Insertion order puts agent.agentId first and collapses duplicates. For example,
		// agentId=7 and agentIds=3,7 give [7, 3].
		Set<String> masterAgents = new LinkedHashSet<>();
		String defaultAgentId = getInstance().getPropertyAsString("agent.agentId");
		if (defaultAgentId != null)
			masterAgents.add(defaultAgentId);

		if (agentIds != null && !agentIds.isEmpty())
			masterAgents.addAll(agentIds);

		return masterAgents;
	}

	/**
	 * Returns all the agent properties as map.
	 *
	 * @return agent properties.
	 */
	public Map<Object, Object> getPropertiesAsMap() {
		Map<Object, Object> configProps = new HashMap<>();
		if (this.configProp != null)
			configProps = new HashMap<>(this.configProp);

		return configProps;
	}

	/**
	 * Returns the default properties as map.
	 *
	 * @return the default agent properties.
	 */
	public Map<Object, Object> getDefaultPropertiesAsMap() {
		Map<Object, Object> configDefaultProps = new HashMap<>();
		if (this.configDefaultsProp != null)
			configDefaultProps = new HashMap<>(this.configDefaultsProp);

		return configDefaultProps;
	}

	/**
	 * Creates the parent directory and the agent properties file, if the parent
	 * directory does not exist.
	 *
	 * @param theAgentPropsFile
	 *            the agent properties file.
	 * @throws TACException
	 *             the tac exception.
	 * @throws IOException
	 *             the I/O exception.
	 */
	public static void createPropertyFile(File theAgentPropsFile) throws IOException {
		// The file is created only when its parent directory is missing. mkdir creates one level
		// only. If the parent exists, a missing file is left missing.
		if (!theAgentPropsFile.getParentFile().exists()) {
			theAgentPropsFile.getParentFile().mkdir();

			if (!theAgentPropsFile.createNewFile())
				throw new TACException(MessageUtils.getMessage("FILE_CREATION_FAILED"));
		}
	}

	/**
	 * Writes the given data into agent properties file.
	 *
	 * @param theDataToWrite
	 *            the data to write.
	 * @throws Exception
	 *             the exception.
	 */
	public static void writePropertyFile(Map<?, ?> theDataToWrite) throws Exception {
		File theAgentPropsFile = new File(ConfigFiles.AGENT_CONFIG_FILE);
		String paramAgentConfigurationFile = AgentApplication.getProvidedConfigFile();
		if (paramAgentConfigurationFile != null) {
			logger.warn("Agent properties configuration file is different: {}", paramAgentConfigurationFile);
			theAgentPropsFile = new File(paramAgentConfigurationFile);
		}

		// This mutates the caller's map, so the map must be modifiable. Keys equal to their
		// default are dropped first. The loop below then clears them from the file, so they fall
		// back to the packaged default.
		removeUnchangedDefaultProperties(theDataToWrite);

		/* Properties missing from the given data are cleared from the property file. */
		for (Map.Entry<Object, Object> propEntry : getInstance().getPropertiesAsMap().entrySet()) {
			if (!theDataToWrite.containsKey(propEntry.getKey())) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> updateEmptyData = (Map<Object, Object>) theDataToWrite;
				updateEmptyData.put(propEntry.getKey(), null);
			}
		}

		PropertiesConfiguration config = new PropertiesConfiguration();
		PropertiesConfigurationLayout layout = config.getLayout();

		// The layout keeps the existing comments and key order when saving. The file must exist,
		// or FileNotFoundException propagates.
		try (FileReader reader = new FileReader(theAgentPropsFile)) {
			layout.load(config, reader);
		}

		logger.info("Properties updated in file are -");
		theDataToWrite.entrySet().stream().filter(Objects::nonNull).forEach(propEntry -> {

			if (propEntry.getValue() != null) {
				logger.info("{} : {}", propEntry.getKey(), propEntry.getValue());
				logger.info(" set property{} : {}", propEntry.getKey(), propEntry.getValue());
				// Keys must be Strings, or the cast throws ClassCastException.
				config.setProperty((String) propEntry.getKey(), propEntry.getValue());

			} else {
				logger.info("clear property{} : {}", propEntry.getKey(), propEntry.getValue());
				config.clearProperty((String) propEntry.getKey());
			}
		});

		// Only the file is rewritten. The loaded properties stay unchanged until refresh.
		try (FileWriter writer = new FileWriter(theAgentPropsFile, false)) {
			layout.save(config, writer);
		}
	}

	/**
	 * Removes default properties from the updated property map.
	 *
	 * @param theUpdatedProps
	 *            the updated agent properties.
	 */
	private static void removeUnchangedDefaultProperties(Map<?, ?> theUpdatedProps) {
		Map<Object, Object> defaultPropsAsMap = getInstance().getDefaultPropertiesAsMap();

		// The loop iterates over a copy of the keys so that removing entries does not throw
		// ConcurrentModificationException.
		for (Object updatePropKey : new ArrayList<>(theUpdatedProps.keySet())) {
			if (defaultPropsAsMap.containsKey(updatePropKey)) {
				String defaultValue = (String) defaultPropsAsMap.get(updatePropKey);

				if (CompareUtility.simpleStringEquals((String) theUpdatedProps.get(updatePropKey), defaultValue, false))
					theUpdatedProps.remove(updatePropKey);
			}
		}
	}

	/**
	 * Returns the comma separated property value as a set.
	 *
	 * @param propertyName
	 *            the property name.
	 * @return the property values as set.
	 */
	public Set<String> getPropertyAsSetofInteger(String propertyName) {
		Set<String> propSet = new HashSet<>();

		String propValue = this.configProp.getProperty(propertyName);

		if (!CommonUtility.isEmpty(propValue)) {
			// Only the whole value is trimmed. "1, 2" gives "1" and " 2", and "1,,2" keeps an
			// empty "" entry.
			String[] values = propValue.trim().split(",");
			for (String value : values)
				propSet.add(value);
		}

		return propSet;
	}

	/**
	 * Returns the agent ID of the current thread.
	 *
	 * @return agent ID.
	 */
	public String getExecutingAgentId() {
		return getAgentId();
	}

	/**
	 * Sets the agent ID of the current thread in <b>ThreadLocal</b> variable.
	 *
	 * @param theExecutingAgentId
	 *            the agent ID.
	 */
	public void setExecutingAgentId(String theExecutingAgentId) {
		setAgentId(theExecutingAgentId);
	}

	/**
	 * Returns the agent ID of the current thread.
	 *
	 * @return the agent ID
	 */
	public static String getAgentId() {
		// Throws NullPointerException unless setAgentId was called on this thread.
		return Objects.requireNonNull(currentAgentId.get());
	}

	/**
	 * Sets the agent ID of the current thread and puts it into the MDC.
	 *
	 * @param theAgentId
	 *            the agent ID.
	 */
	public static void setAgentId(String theAgentId) {
		currentAgentId.set(theAgentId);
		MDC.put("agentId", theAgentId == null ? "<none>" : theAgentId);
	}

	/**
	 * Checks if agent.agentId is integer, convert it into string and update the
	 * properties file.
	 */
	public void checkAndConvertAgentIdToString() {
		try {
			String agentId = "agent.agentId";
			String agentIdValue = this.configProp.getProperty(agentId);

			if (agentIdValue != null && !agentIdValue.trim().isEmpty()) {
				// Set it as current agent ID
				currentAgentId.set(agentIdValue);

				try {
					// Only a numeric ID triggers the server lookup. A non-numeric ID exits through
					// the NumberFormatException catch.
					Integer.parseInt(agentIdValue.trim());
					logger.info("Found agent.agentId with integer value: {}, converting to string format", agentIdValue);

					// Get agent trid from server
					String endPoint = "agents/" + agentIdValue + "/getAgentTrid";
					// Instances built by getInstance use new, so they are not injected. That is
					// why the bean is looked up from the context.
					RestUtil restObj = this.restUtil;

					if (restObj == null) {
						try {
							restObj = (RestUtil) AutowireHelperUtil.getBeanObj(RestUtil.class);
						} catch (Exception e) {
							logger.warn("RestUtil not available yet, skipping agent ID conversion: {}", e.getMessage());
							return;
						}
					}

					String agentIdFromServer = restObj.getData(endPoint, String.class);
					logger.info("Agenttrid retrieve from server is :{}", agentIdFromServer);
					// The singleton is updated as well as this instance, since the two may be
					// different objects.
					getInstance().configProp.setProperty("agent.agentId", agentIdFromServer);
					String newAgentIdValue = agentIdFromServer;

					/* Set the new agent ID into thread local. */
					currentAgentId.set(newAgentIdValue);
					getInstance();
					LoadConfigFile.setAgentId(newAgentIdValue);

					// Update the properties file
					this.configProp.setProperty(agentId, newAgentIdValue);

					// Write the converted ID back to file

					Map<Object, Object> allPropsData = new HashMap<>();
					// Only the converted ID is written. The target is the provided file when one
					// is in use, otherwise the standard file.
					allPropsData.put(agentId, newAgentIdValue);

					String paramAgentConfigurationFile = AgentApplication.getProvidedConfigFile();
					File theAgentPropsFile = new File(paramAgentConfigurationFile != null ? paramAgentConfigurationFile : ConfigFiles.AGENT_CONFIG_FILE);

					PropertiesConfiguration config = new PropertiesConfiguration();
					PropertiesConfigurationLayout layout = config.getLayout();

					try (FileReader reader = new FileReader(theAgentPropsFile)) {
						layout.load(config, reader);
					}

					logger.info("Properties updated in file are -");
					allPropsData.entrySet().stream().filter(Objects::nonNull).forEach(propEntry -> {

						logger.info("{} : {}", propEntry.getKey(), propEntry.getValue());
						if (propEntry.getValue() != null) {
							logger.info(" set property{} : {}", propEntry.getKey(), propEntry.getValue());
							config.setProperty((String) propEntry.getKey(), propEntry.getValue());

						} else {
							logger.info("clear property{} : {}", propEntry.getKey(), propEntry.getValue());
							config.clearProperty((String) propEntry.getKey());
						}
					});

					try (FileWriter writer = new FileWriter(theAgentPropsFile, false)) {
						layout.save(config, writer);
					}

					logger.info("Successfully converted agent.agentId from '{}' to '{}' and updated properties file", agentIdValue, newAgentIdValue);

				} catch (NumberFormatException e) {
					// Value is already a string, no conversion needed
					logger.debug("agent.agentId value '{}' is not an integer, no conversion needed", agentIdValue);
				}
			} else {
				logger.debug("agent.agentId property not found or is empty, no conversion needed");
			}
		} catch (Exception e) {
			logger.error("Error checking and converting agent.agentId property", e);
		}
	}

	/**
	 * Initialization method called after bean construction and dependency injection.
	 * Performs post-initialization tasks such as agent ID conversion and setup.
	 * This is where the agent ID conversion should be done after all Spring beans
	 * are ready.
	 */
	@PostConstruct
	public void init() {
		logger.debug("PostConstruct: Checking and converting agent ID...");
		// Conversion runs first, so the system property and auth filter receive the
		// server-returned ID.
		checkAndConvertAgentIdToString();

		/* Load up the agent properties. */
		String agentId = this.configProp.getProperty("agent.agentId");
		if (agentId == null || (agentId != null && agentId.trim().length() == 0)) {
			this.configProp.remove("agent.agentId");

		} else {
			System.setProperty("CURRENT_AGENT_ID", agentId);
			BasicAuthRequestFilter.setAgentId(agentId);
		}
	}
}
