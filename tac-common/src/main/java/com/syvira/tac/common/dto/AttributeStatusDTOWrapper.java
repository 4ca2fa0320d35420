/*
 * Pairs an attribute status record with a test run detail id so the two can be handed on together
 * as an IAsyncUpdateDTO.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.support.IAsyncUpdateDTO;

import java.util.Objects;

public class AttributeStatusDTOWrapper implements IAsyncUpdateDTO{
	
	private AttributeStatusDTO data=null;
	
	private Integer testRunDetailId=null;

	public AttributeStatusDTOWrapper(Integer testRunDetailId,AttributeStatusDTO data)
	{
		this.testRunDetailId=testRunDetailId;
		this.data=data;
	}
	public AttributeStatusDTO getData() {
		return data;
	}

	public void setData(AttributeStatusDTO data) {
		this.data = data;
	}

	public Integer getTestRunDetailId() {
		return testRunDetailId;
	}

	public void setTestRunDetailId(Integer testRunDetailId) {
		this.testRunDetailId = testRunDetailId;
	}

	/**
	 * Both fields feed the hash, so changing data or testRunDetailId while the wrapper is held in
	 * a hash set or used as a map key makes it unfindable there.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(data, testRunDetailId);
	}

	/**
	 * Two wrappers are equal only when their ids match and their AttributeStatusDTO values are
	 * equal under the Lombok-generated field-by-field equals; two null ids count as matching.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// plain wrapper.
		if (getClass() != obj.getClass())
			return false;
		AttributeStatusDTOWrapper other = (AttributeStatusDTOWrapper) obj;
		return Objects.equals(data, other.data) && Objects.equals(testRunDetailId, other.testRunDetailId);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AttributeStatusDTOWrapper [data=").append(data).append(", testRunDetailId=")
				.append(testRunDetailId).append("]");
		return builder.toString();
	}

	
	

}
