package com.syvira.tac.agent.service;

import com.syvira.tac.agent.AgentApplication;
import com.syvira.tac.agent.dto.UnregisterdAgentInfo;
import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.RestUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Unregistration on the server's UnregisterAgent command: the agent id leaves the agent
 * properties, the server gets the outcome, and the agent reloads without it.
 */
@Service
public class AgentRegistrationService {

	private static final Logger logger = LoggerFactory.getLogger(AgentRegistrationService.class);

	@Autowired
	RestUtil restUtil;

	/**
	 * Removes agent.agentId from the properties file. The loaded properties keep it until the
	 * confirmation has been sent.
	 */
	public UnregisterdAgentInfo unregisterAgent() throws Exception {
		UnregisterdAgentInfo info = new UnregisterdAgentInfo();
		info.setAgentId(LoadConfigFile.getAgentId());
		Map<Object, Object> properties = LoadConfigFile.getInstance().getPropertiesAsMap();
		properties.remove("agent.agentId");
		LoadConfigFile.writePropertyFile(properties);
		info.setUnregistered(true);
		logger.info("Agent {} unregistered.", info.getAgentId());
		return info;
	}

	/**
	 * Sends the outcome, then reloads the agent from the rewritten properties.
	 */
	public void unregisterConfirmation(String agentId, UnregisterdAgentInfo unregisterdAgentInfo) {
		String response = restUtil.postData("unregisterConfirmation/" + agentId, unregisterdAgentInfo, String.class);
		logger.info("Unregister confirmation sent. Response : {}", response);
		if (unregisterdAgentInfo.isUnregistered()) {
			LoadConfigFile.refresh();
			AgentApplication.reload();
		}
	}
}
