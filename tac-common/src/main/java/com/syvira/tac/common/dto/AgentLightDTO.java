/*
 * Reduced agent view whose getters, setters, equals, hashCode and toString come from Lombok's
 * @Data; the one hand-written setter keeps availableAgentOrder in step with currentStatus.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.AgentRunningStatus;

import lombok.Data;

@Data
public class AgentLightDTO {

	private int agentId;

	private String machineName;

	private String agentUrl;

	private String currentStatus;

	private boolean agentPoolInd = false;

	private int poolAgentsCount = 0;

	private int availableAgentOrder = 0;

	private boolean isUser = false;

	private boolean isShare = false;

	private String agenttrid;

	public AgentLightDTO() {

	}

	/**
	 * Computes availableAgentOrder from currentStatus via AgentRunningStatus.getAgentOrder; a null
	 * status leaves it at 0.
	 */
	public AgentLightDTO(int agentId, String machineName, String agentUrl, String currentStatus, boolean agentPoolInd,
	        int poolAgentsCount, boolean isUser, boolean isShare, String agenttrid) {
		this.agentId = agentId;
		this.machineName = machineName;
		this.agentUrl = agentUrl;
		this.agentPoolInd = agentPoolInd;
		this.poolAgentsCount = poolAgentsCount;
		this.currentStatus = currentStatus;
		if (currentStatus != null) {
			availableAgentOrder = AgentRunningStatus.getAgentOrder(currentStatus);
		}
		this.isUser = isUser;
		this.isShare = isShare;
		this.agenttrid = agenttrid;
	}

	/**
	 * Replaces the Lombok setter so the order is recomputed; passing null keeps the previous order
	 * rather than resetting it.
	 */
	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
		if (currentStatus != null) {
			availableAgentOrder = AgentRunningStatus.getAgentOrder(currentStatus);
		}
	}

}
