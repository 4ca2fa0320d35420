/*
 * Carries a reconcile's outcome as two lists of maps: existing attributes and added ones.
 */
package com.syvira.tac.attributemap;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ReconcileResult {
	private List<Map<String, Object>> existingAttributes;
	private List<Map<String, Object>> added;
}
