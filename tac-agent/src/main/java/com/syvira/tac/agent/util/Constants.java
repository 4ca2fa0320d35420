/*
 * Holds the property keys the agent reads for its identity, server link, embedded server and SSL
 * settings, plus one message text.
 */
package com.syvira.tac.agent.util;

public class Constants {
	
	//Agent.
	public static final String PROPERTY_AGENTID = "agent.agentId";
	public static final String PROPERTY_AGENT_VERSION = "agent.version";
	public static final String PROPERTY_AGENT_NAME = "agent.machineName";
	public static final String PROPERTY_AGENT_SERVER_URL = "agent.serverUrl";
	/**
	 * The two trust-store keys pair a store location with its password.
	 */
	public static final String PROPERTY_AGENT_TRUST_STORE ="agent.trust-store";
	public static final String PROPERTY_AGENT_TRUST_STORE_PASSWORD = "agent.trust-store-password";
	public static final String PROPERTY_AGENT_URL = "agent.agentUrl";
	public static final String PROPERTY_AGENT_TENANT_ID = "agent.tenantId";
	
	//Agent Server.
	public static final String PROPERTY_SERVER_PORT = "server.port";
	/**
	 * Unlike the other keys, this one has no dotted prefix.
	 */
	public static final String PROPERTY_AGENT_URL_FOR_FRAMEWORK = "agentUrlForFrameworks";
	public static final String PROPERTY_SSL_ENABLED = "server.ssl.enabled";
	public static final String PROPERTY_SSL_KEY_ALIAS = "server.ssl.key-alias";
	public static final String PROPERTY_SSL_KEY_STORE_TYPE = "server.ssl.key-store-type";
	public static final String PROPERTY_SSL_KEY_PASSWORD = "server.ssl.key-password";
	public static final String PROPERTY_SSL_KEY_STORE = "server.ssl.key-store";
	
	/**
	 * Separate from PROPERTY_AGENTID; the two keys differ only in the trailing s.
	 */
	public static final String PROPERTY_AGENTIDS = "agent.agentIds";
	
	//Messages.
	public static final String AGENT_NOT_FOUND = "Agent id not Found.";
}
