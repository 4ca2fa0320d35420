/*
 * Describes a named, numbered group together with its list of CustomElement entries and an
 * identified flag that starts false and that callers set. The accessors read and write the fields
 * unchanged, and toString prints all four fields.
 */
package com.syvira.tac.common.dto;

import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Lombok generates equals and hashCode over all four fields, so two instances with the same name,
 * id, element list and flag are equal.
 */
@EqualsAndHashCode
public class GroupAndFieldIdentifiers {

    private String groupName;
    
    private int groupId;
    
    private List<CustomElement> customElement; 
    
    private boolean isIdentified=false;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public List<CustomElement> getCustomElement() {
		return customElement;
	}

	public void setCustomElement(List<CustomElement> customElement) {
		this.customElement = customElement;
	}

	public boolean isIdentified() {
		return isIdentified;
	}

	public void setIdentified(boolean isIdentified) {
		this.isIdentified = isIdentified;
	}

	@Override
	public String toString() {
		return "GroupAndFieldIdentifiers [groupName=" + groupName + ", groupId=" + groupId + ", customElement="
				+ customElement + ", isIdentified=" + isIdentified + "]";
	}

    
}
