package com.syvira.tac.framework.common.util;

import com.syvira.tac.common.common.FrameworkCondition;
import com.syvira.tac.common.dto.ExecutionPlan;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.IConfigFile;
import com.syvira.tac.framework.common.client.AgentClient;
import com.syvira.tac.framework.common.client.IAgentClient;
import com.syvira.tac.framework.common.executor.Executor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Bean that serves agent configuration properties, resolving each key by framework and project
 * code. It waits for the agentClient bean so that its properties can be loaded here.
 */
@Component
@DependsOn("agentClient")
@Conditional({ FrameworkCondition.class })
public class LoadConfigFile implements InitializingBean, IConfigFile {

    /** The Constant logger. */
    private final static Logger logger = LoggerFactory
            .getLogger(LoadConfigFile.class);

    /** The config properties. */
    private Properties configProp = null;

    /** The agent client. */
    @Autowired
    IAgentClient agentClient;

    /** The executor. */
    @Autowired
    Executor executor;

    /**
     * After properties set.
     *
     * @throws Exception
     *             the exception
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Properties must be loaded before they are fetched. Every lookup below reads configProp
        // and cannot work until this has run.
        agentClient.loadAgentInfoProperties();
        configProp = agentClient.getAgentProperties();
        // LogLevel goes through the same key resolution as any other property, so a framework- or
        // project-specific entry wins over a plain one.
        String logLevel = getPropertyAsString("LogLevel", null);
        if (logLevel != null) {
            AgentClient.changeLogLevel(logLevel);
        }
    }

    /**
     * Gets the project key.
     *
     * @param key
     *            the key
     * @return the project key
     */
    private String getProjectKey(String key) {
        ExecutionPlan exePlan = executor.getExecutionPlan();
        // The project suffix is added only when an execution plan with a non-empty project code
        // exists.
        if (exePlan != null && !CommonUtility.isEmpty(exePlan.getProjectCode())) {
            key = key + "." + exePlan.getProjectCode();
        }
        return key;
    }

    /**
     * Gets the key.
     *
     * @param key
     *            the key
     * @return the key
     */
    private String getKey(String key) {
        // Keys already starting with "fw." are taken as fully qualified. Without a framework code
        // no prefix is added.
        if (!key.startsWith("fw.") && Executor.getFrameworkCode() != null) {
            return "fw." + Executor.getFrameworkCode() + "." + key;
        }
        return key;
    }

    /**
     * Gets the common key.
     *
     * @param key
     *            the key
     * @return the common key
     */
    private String getCommonKey(String key) {
        if (!key.startsWith("fw.") && Executor.getFrameworkCode() != null) {
            return "fw.common." + key;
        }
        return key;
    }

    /**
     * Gets the property as string.
     *
     * @param key
     *            the key
     * @return the property as string
     */
    @Override
    public String getPropertyAsString(String key) {
        return getPropertyAsString(key, null);
    }

    /**
     * Get final key.
     *
     * @param key
     *            the key
     * @return the key under which the property is looked up
     */
    private String getFinalKey(String key) {
        // Keep the base key for Framework
        String key1 = getKey(key);
        // Resolution order is project key, then framework key, then common key, then the key as
        // given. For key "Timeout", framework "X" and project "P" that is "fw.X.Timeout.P", then
        // "fw.X.Timeout", then "fw.common.Timeout", then "Timeout". When none is configured the
        // common key is returned, so the lookup then yields the default.
        String key2 = getProjectKey(key1);
        // Prefer the project-specific key if it is configured
        if (configProp.containsKey(key2)) {
            key1 = key2;
        }
        // Fall back to the common key if the framework key is not configured
        else if (!configProp.containsKey(key1)) {
            key1 = getCommonKey(key);
            if (!configProp.containsKey(key1) && configProp.containsKey(key)) {
                key1 = key;
            }
        }
        return key1;
    }

    /**
     * Gets the property as string.
     *
     * @param key
     *            the key
     * @param defaultVal
     *            the default val
     * @return the property as string
     */
    public String getPropertyAsString(String key, String defaultVal) {
        key = getFinalKey(key);
        return configProp.getProperty(key, defaultVal);
    }

    /**
     * Gets the property as integer.
     *
     * @param key
     *            the key
     * @return the property as integer
     */
    public Integer getPropertyAsIntger(String key) {
        return getPropertyAsIntger(key, null);
    }

    /**
     * Gets the property as integer.
     *
     * @param key
     *            the key
     * @param defaultVal
     *            the default val
     * @return the property as integer
     */
    public Integer getPropertyAsIntger(String key, Integer defaultVal) {
        key = getFinalKey(key);
        String val = configProp.getProperty(key);
        // A missing key and an unparsable value both yield defaultVal rather than an exception.
        if (val == null) {
            return defaultVal;
        }
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Gets the property as boolean.
     *
     * @param key
     *            the key
     * @return the property as boolean
     */
    public Boolean getPropertyAsBoolean(String key) {
        return getPropertyAsBoolean(key, null);
    }

    /**
     * Gets the property as boolean.
     *
     * @param key
     *            the key
     * @param defaultVal
     *            the default val
     * @return the property as boolean
     */
    public Boolean getPropertyAsBoolean(String key, Boolean defaultVal) {
        String key2 = getFinalKey(key);
        String val = configProp.getProperty(key2);
        if (val == null) {
            return defaultVal;
        }
        try {
            // Any present value other than "true" (case ignored) gives false. defaultVal applies
            // only when the key is absent.
            return Boolean.parseBoolean(val);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Gets the properties as map.
     *
     * @return the properties as map
     */
    @Override
    public Map<Object, Object> getPropertiesAsMap() {
        Map<Object, Object> ret = new HashMap<Object, Object>();
        if (configProp != null) {
            // Returns a copy, so changes to the map do not reach the loaded properties. The map is
            // empty before loading.
            ret = new HashMap<Object, Object>(configProp);
        }
        return ret;
    }

    /**
     * Gets the default properties as map.
     *
     * @return the default properties as map
     */
    @Override
    public Map<Object, Object> getDefaultPropertiesAsMap() {
        Map<Object, Object> ret = new HashMap<Object, Object>();
        return ret;
    }

    /**
     * Gets the property as set of integer.
     *
     * @param key
     *            the key
     * @return the property as set of integer
     */
    @Override
    public Set<String> getPropertyAsSetofInteger(String key) {
        return new HashSet<>();
    }

    /**
     * Gets the executing agent id.
     *
     * @return the executing agent id
     */
    @Override
    public String getExecutingAgentId() {
        // The agent id is held statically on AgentClient, so all instances share it.
        return AgentClient.getAgentId();
    }

    /**
     * Sets the executing agent id.
     *
     * @param agentId
     *            the new executing agent id
     */
    @Override
    public void setExecutingAgentId(String agentId) {
        AgentClient.setAgentId(agentId);
    }

}
