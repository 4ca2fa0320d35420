/*
 * Bundles an agent's configuration: operating system, supported frameworks, pool membership with a
 * last selected member, and an availability window given by start and end strings with a timezone
 * offset. Lombok generates equals and hashCode over these fields. clone returns an independent
 * deep copy by serializing and deserializing the whole object graph.
 */
package com.syvira.tac.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.SerializationUtils;

@EqualsAndHashCode
public class AgentTablePropertiesDTO implements Cloneable, Serializable {

	private String os;

	private Map<String, String> supportedFrameworks;

	private boolean agentPoolInd = false;

	private List<Integer> poolAgents;

	private Integer lastSelectedAgent;

	/**
	 * A new instance reports true here until it is set otherwise.
	 */
	private boolean alwaysAvailableInd = true;

	private String startTime;

	private String endTime;

	private int timezoneOffset;

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public Map<String, String> getSupportedFrameworks() {
		return supportedFrameworks;
	}

	public void setSupportedFrameworks(Map<String, String> supportedFrameworks) {
		this.supportedFrameworks = supportedFrameworks;
	}

	public boolean isAgentPoolInd() {
		return agentPoolInd;
	}

	public void setAgentPoolInd(boolean agentPoolInd) {
		this.agentPoolInd = agentPoolInd;
	}

	/**
	 * Never returns null: a missing list is created and stored, so elements the caller adds stay
	 * in this object. toString reads the field directly and may still print null before this
	 * getter has run.
	 */
	public List<Integer> getPoolAgents() {
		if (poolAgents == null) {
			poolAgents = new ArrayList<>();
		}
		return poolAgents;
	}

	public void setPoolAgents(List<Integer> poolAgents) {
		this.poolAgents = poolAgents;
	}

	public Integer getLastSelectedAgent() {
		return lastSelectedAgent;
	}

	public void setLastSelectedAgent(Integer lastSelectedAgent) {
		this.lastSelectedAgent = lastSelectedAgent;
	}

	public boolean isAlwaysAvailableInd() {
		return alwaysAvailableInd;
	}

	public void setAlwaysAvailableInd(boolean alwaysAvailableInd) {
		this.alwaysAvailableInd = alwaysAvailableInd;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getTimezoneOffset() {
		return timezoneOffset;
	}

	public void setTimezoneOffset(int timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
	}

	/**
	 * lastSelectedAgent is not printed.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AgentTablePropertiesDTO [os=").append(os).append(", supportedFrameworks=")
		        .append(supportedFrameworks).append(", agentPoolInd=").append(agentPoolInd).append(", poolAgents=")
		        .append(poolAgents).append(", alwaysAvailableInd=").append(alwaysAvailableInd).append(", startTime=")
		        .append(startTime).append(", endTime=").append(endTime).append(", timezoneOffset=")
		        .append(timezoneOffset).append("]");
		return builder.toString();
	}

	/**
	 * Deep copy through Java serialization; every map and list held at runtime must be
	 * serializable, or commons-lang3 throws SerializationException.
	 */
	@Override
	public AgentTablePropertiesDTO clone() {
		return (AgentTablePropertiesDTO) SerializationUtils.clone(this);
	}

}
