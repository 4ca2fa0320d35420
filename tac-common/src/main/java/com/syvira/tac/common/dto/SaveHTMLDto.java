/*
 * Two JSON-bound boolean flags, onFail and onRetry; Jackson skips unknown properties instead of
 * failing on them.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SaveHTMLDto {
	private boolean onFail;
	private boolean onRetry;
}
