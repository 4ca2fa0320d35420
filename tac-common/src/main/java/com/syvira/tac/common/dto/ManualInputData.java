/*
 * Single-value counterpart of ManualInputDTO, pairing one data string with one ManualInputField.
 */
package com.syvira.tac.common.dto;

public class ManualInputData {

	private String data;
	private ManualInputField field;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public ManualInputField getField() {
		return field;
	}

	public void setField(ManualInputField field) {
		this.field = field;
	}

	@Override
	public String toString() {
		return "ManualInputData [data=" + data + ", field=" + field + "]";
	}

}
