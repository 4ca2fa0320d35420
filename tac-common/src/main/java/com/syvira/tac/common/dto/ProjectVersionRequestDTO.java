package com.syvira.tac.common.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks the server for the version order of a project's AUT versions; key identifies the project.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProjectVersionRequestDTO {
	private Object key;
	private String type;
}
