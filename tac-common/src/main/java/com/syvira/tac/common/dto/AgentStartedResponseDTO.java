/*
 * Pairs an agent's record with a map from framework name to a list of version strings; both are
 * plain references with no defaults.
 */
package com.syvira.tac.common.dto;

import java.util.List;
import java.util.Map;

public class AgentStartedResponseDTO {

	private AgentDTO agentdto;

	// Versions of the supported frameworks, keyed by name.
	private Map<String, List<String>> frameworkVersion;

	public AgentDTO getAgentdto() {
		return agentdto;
	}

	public void setAgentdto(AgentDTO agentdto) {
		this.agentdto = agentdto;
	}

	public Map<String, List<String>> getFrameworkVersion() {
		return frameworkVersion;
	}

	public void setFrameworkVersion(Map<String, List<String>> frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	/**
	 * The agent part prints through AgentDTO.toString, so only its id, machine name and URLs
	 * appear.
	 */
	@Override
	public String toString() {
		return "AgentStartedResponseDTO [agentdto=" + agentdto + ", frameworkVersion=" + frameworkVersion + "]";
	}

}
