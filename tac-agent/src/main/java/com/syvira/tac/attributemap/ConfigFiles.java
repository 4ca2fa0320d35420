package com.syvira.tac.attributemap;

/**
 * Names of the configuration files the agent reads from its working directory.
 */
public class ConfigFiles {

	public static final String AGENT_CONFIG_FILE = "agent.properties";
}
