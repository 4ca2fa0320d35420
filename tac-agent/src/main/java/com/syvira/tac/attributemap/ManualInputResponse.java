package com.syvira.tac.attributemap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syvira.tac.common.dto.ManualInputField;

import java.util.List;

import lombok.Data;

/**
 * The spy's manual input exchange: the option chosen ("CONTINUE" or "RETRY"), the window index to
 * show next, and the window and frame choices offered.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManualInputResponse {
	private String manualInputOption;
	private Integer windowHandleIndex;
	private List<String> windowHandleOptions;
	private List<String> frameSelectionOptions;
	private ManualInputField manualInputFieldOptions;
}
