/*
 * Mutable bean that pairs a ManualInputAction with a list of data strings and a list of
 * ManualInputField entries; toString prints all three.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.ManualInputAction;

import java.util.List;

public class ManualInputDTO {

	private ManualInputAction action;
	/**
	 * Nothing here ties an entry in data to the entry at the same position in field.
	 */
	private List<String> data;
	private List<ManualInputField> field;

	public ManualInputAction getAction() {
		return action;
	}

	public void setAction(ManualInputAction action) {
		this.action = action;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes show up in this object.
	 */
	public List<String> getData() {
		return data;
	}

	public void setData(List<String> data) {
		this.data = data;
	}

	public List<ManualInputField> getField() {
		return field;
	}

	public void setField(List<ManualInputField> field) {
		this.field = field;
	}

	@Override
	public String toString() {
		return "ManualInputDTO [action=" + action + ", data=" + data + ", field=" + field + "]";
	}



}
