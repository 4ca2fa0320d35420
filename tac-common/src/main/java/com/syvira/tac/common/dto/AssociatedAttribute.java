/*
 * Names a binding attribute by id; other JSON keys are skipped.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssociatedAttribute {
	private Integer bindingAttributeId;
}
