package com.syvira.tac.agent.dto;

import lombok.Data;

/**
 * Outcome of an unregistration, sent to the server as its confirmation. A new instance reports
 * failure.
 */
@Data
public class UnregisterdAgentInfo {

	private String agentId;
	private boolean unregistered;
}
