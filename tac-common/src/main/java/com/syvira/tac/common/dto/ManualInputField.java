package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.ManualInputFieldType;

import java.util.List;

import lombok.Data;

/**
 * One field of a manual-input request shown to the user.
 */
@Data
public class ManualInputField {
	private String label;
	private ManualInputFieldType type;
	private List<String> possibleValues;
	private boolean mandatoryInd;
}
