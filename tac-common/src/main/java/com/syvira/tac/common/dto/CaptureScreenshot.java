/*
 * Screenshot flags read from JSON; a flag missing from the input keeps its field default, so
 * failures are captured, covering entire page and screen.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CaptureScreenshot {

	private boolean onFail = true; //Default value : true
	private boolean onPass = false;
	private boolean onRetry = false;
	private boolean entirePage = true;
	private boolean element = false;
	private boolean entireScreen = true;
}
