package com.syvira.tac.attributemap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syvira.tac.common.dto.SpyAttribute;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A scan or reconcile request: the saved attributes to look for and a filter. parameterValue is a
 * comma list of tags and [property] names; parameterCondtion "filterBy" keeps only those.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpyGetElementsRequest {
	private List<SpyAttribute> spyAttributes = new ArrayList<>();
	private String parameterCondtion;
	private String parameterValue;
}
