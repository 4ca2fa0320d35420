/*
 * Holds a project id with its list of script file resources, using plain getters and setters.
 */
package com.syvira.tac.common.dto;

import java.util.List;

public class ScriptFilesDTO {
	int projectId;
	List<FileResourceDTO> scriptFile;

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public List<FileResourceDTO> getScriptFile() {
		return scriptFile;
	}

	/**
	 * The given list is stored as is, so later changes by the caller show through getScriptFile.
	 */
	public void setScriptFile(List<FileResourceDTO> scriptFile) {
		this.scriptFile = scriptFile;
	}

	@Override
	public String toString() {
		return "CustomFilesDTO [projectId=" + projectId + ", scriptFile=" + scriptFile + "]";
	}

}
