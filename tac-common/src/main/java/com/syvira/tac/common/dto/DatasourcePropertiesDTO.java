/*
 * Carries a datasource's data, state, parameters, tracked changes, completion indicator, forms and
 * computed values as loose maps, with forms serialised under the JSON name FORMS.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class DatasourcePropertiesDTO {

	private Map<String, Object> data;
	
	private Map<String, Object> state;
	
	private Map<String, Object> parameters;
	
	private List<Map<String, Object>> trackedChanges;
	
	private int completeInd;
	
	@JsonProperty("FORMS")
	private Map<String, Object> forms;
	
	private Map<String, Object> computedValues;
}
