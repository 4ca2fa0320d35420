package com.syvira.tac.attributemap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

/**
 * A reconcile request: its options and the spy elements the client already holds.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReconcileAttributes {
	@Getter(AccessLevel.NONE)
	private SpyGetElementsRequest reconcileElementsOptions;
	private List<CustomFieldAttribute> spyElement;

	public SpyGetElementsRequest getreconcileElementsOptions() {
		return reconcileElementsOptions;
	}
}
