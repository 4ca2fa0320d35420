/*
 * Holds a list of transactions; unknown JSON keys are skipped.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrJson {
	private List<Transaction> transactions;
}
