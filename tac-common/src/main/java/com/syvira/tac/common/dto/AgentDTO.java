/*
 * Carries one agent's record as a mutable bean: identity and machine name, connection URLs, a
 * status string, user-access settings with an optional user list, and nested status and property
 * objects. Fields are filled either through the all-arguments constructor or through the
 * no-argument constructor followed by setters, and nothing is validated on the way in.
 * getAvailableAgentOrder is the only derived value; it ranks currentStatus against the
 * running-status and live-status enums.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.AgentLiveStatus;
import com.syvira.tac.common.enums.AgentRunningStatus;

import java.util.List;

public class AgentDTO {

	private int agentId;

	private String machineName;

	private boolean deletedInd;

	private String agentUrl;

	// URL via which agent used to connect to Server.
	private String serverUrl;

	/**
	 * Compared by exact, case-sensitive string equality in getAvailableAgentOrder, so a non-null
	 * value must match an enum constant name or a live-status string to rank 1 to 4; any other
	 * text ranks 5.
	 */
	private String currentStatus;

	private boolean allowAllUsers;

	/**
	 * Stored by reference and may be null, since neither constructor nor setter supplies a default
	 * list.
	 */
	private List<UserDTO> users;

	private boolean enabledInd;

	private AgentStatusDTO agentStatus;

	private AgentTablePropertiesDTO properties;

	private String agenttrid;

	public AgentDTO() {

	}

	/**
	 * Assigns every argument directly, so the caller's users list and nested objects are shared
	 * with this instance rather than copied.
	 */
	public AgentDTO(int agentId, String machineName, boolean deletedInd, String agentUrl, String serverUrl,
	        String currentStatus, boolean allowAllUsers, List<UserDTO> users, boolean enabledInd,
	        AgentStatusDTO agentStatus, AgentTablePropertiesDTO properties, String agenttrid) {
		this.agentId = agentId;
		this.machineName = machineName;
		this.deletedInd = deletedInd;
		this.agentUrl = agentUrl;
		this.serverUrl = serverUrl;
		this.currentStatus = currentStatus;
		this.allowAllUsers = allowAllUsers;
		this.users = users;
		this.enabledInd = enabledInd;
		this.agentStatus = agentStatus;
		this.properties = properties;
		this.agenttrid = agenttrid;
	}

	public String getCurrentStatus() {
		return this.currentStatus;
	}

	public boolean getDeletedInd() {
		return this.deletedInd;
	}

	public void setDeletedInd(boolean deletedInd) {
		this.deletedInd = deletedInd;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	/**
	 * @return the agentId
	 */
	public int getAgentId() {
		return agentId;
	}

	/**
	 * @param agentId
	 *            the agentId to set
	 */
	public void setAgentId(int agentId) {
		this.agentId = agentId;
	}

	/**
	 * @return the machineName
	 */
	public String getMachineName() {
		return machineName;
	}

	/**
	 * @param machineName
	 *            the machineName to set
	 */
	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	/**
	 * @return the agentUrl
	 */
	public String getAgentUrl() {
		return agentUrl;
	}

	/**
	 * @param agentUrl
	 *            the agentUrl to set
	 */
	public void setAgentUrl(String agentUrl) {
		this.agentUrl = agentUrl;
	}

	/**
	 * @return the serverUrl
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * @param serverUrl
	 *            the serverUrl to set
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public List<UserDTO> getUsers() {
		return users;
	}

	public void setUsers(List<UserDTO> users) {
		this.users = users;
	}

	public boolean getAllowAllUsers() {
		return allowAllUsers;
	}

	public void setAllowAllUsers(boolean allowAllUsers) {
		this.allowAllUsers = allowAllUsers;
	}

	public boolean getEnabledInd() {
		return enabledInd;
	}

	public void setEnabledInd(boolean enabledInd) {
		this.enabledInd = enabledInd;
	}

	/**
	 * @return the agentStatus
	 */
	public AgentStatusDTO getAgentStatus() {
		return agentStatus;
	}

	public String getAgenttrid() {
		return agenttrid;
	}

	public void setAgenttrid(String agenttrid) {
		this.agenttrid = agenttrid;
	}

	/**
	 * @param agentStatus
	 *            the agentStatus to set
	 */
	public void setAgentStatus(AgentStatusDTO agentStatus) {
		this.agentStatus = agentStatus;
	}

	/**
	 * Ranks currentStatus in branch order: null gives 0, FREE gives 1, BUSY, RESERVED or
	 * DO_NOT_DISTURB give 2, the UNREACHABLE live-status string gives 3, the OFFLINE one gives 4,
	 * and any other non-null text gives 5. Running states are matched by enum name() and live
	 * states by getStatus(), so for example "FREE" yields 1 but "free" falls through to 5.
	 */
	public int getAvailableAgentOrder() {
		int ret = 0;
		if (currentStatus != null) {
			if (currentStatus.equals(AgentRunningStatus.FREE.name())) {
				ret = 1;
			} else if (currentStatus.equals(AgentRunningStatus.BUSY.name())
			        || currentStatus.equals(AgentRunningStatus.RESERVED.name())
			        || currentStatus.equals(AgentRunningStatus.DO_NOT_DISTURB.name())) {
				ret = 2;
			} else if (currentStatus.equals(AgentLiveStatus.UNREACHABLE.getStatus())) {
				ret = 3;
			} else if (currentStatus.equals(AgentLiveStatus.OFFLINE.getStatus())) {
				ret = 4;
			} else {
				ret = 5;
			}
		}

		return ret;
	}

	public AgentTablePropertiesDTO getProperties() {
		return properties;
	}

	public void setProperties(AgentTablePropertiesDTO properties) {
		this.properties = properties;
	}

	/**
	 * Prints only the id, machine name and the two URLs; status, users, flags and nested objects
	 * are left out of log lines.
	 */
	@Override
	public String toString() {
		return "AgentDTO [agentId=" + agentId + ", machineName=" + machineName + ", agentUrl=" + agentUrl
		        + ", serverUrl=" + serverUrl + "]";
	}

}
