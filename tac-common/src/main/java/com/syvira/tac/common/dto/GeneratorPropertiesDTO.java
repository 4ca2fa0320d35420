/*
 * Holds generator properties as loosely typed maps plus a list of change maps; Lombok @Data
 * generates the accessors, equals, hashCode and toString.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class GeneratorPropertiesDTO {

    private Map<String, Object> data;

    private Map<String, Object> state;

    private List<Map<String, Object>> trackedChanges;

    @JsonProperty("FORMS")
    private Map<String, Object> forms;

    private Map<String, Object> computedValues;

}
