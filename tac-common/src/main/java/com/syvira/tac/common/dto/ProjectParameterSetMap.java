/*
 * Maps project ids to parameter set ids; Jackson turns each JSON object key, a string, into a
 * ProjectId through ProjectIdDeserializer.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.syvira.tac.common.json.ProjectIdDeserializer;

import java.util.HashMap;

@JsonDeserialize(keyUsing = ProjectIdDeserializer.class)
public class ProjectParameterSetMap extends HashMap<ProjectId, ParameterSetId> {
    private static final long serialVersionUID = 2L;
}
