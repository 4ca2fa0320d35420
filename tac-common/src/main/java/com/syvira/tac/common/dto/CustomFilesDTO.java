/*
 * Links a project id to one custom file resource.
 */
package com.syvira.tac.common.dto;

public class CustomFilesDTO {
	
	/**
	 * Package access lets classes in this package bypass the setters; projectId is 0 until set.
	 */
	int projectId;
	FileResourceDTO customFile;

	public int getProjectId() {
		return projectId;
	}
	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}
	public FileResourceDTO getCustomFile() {
		return customFile;
	}
	public void setCustomFile(FileResourceDTO customFile) {
		this.customFile = customFile;
	}
	
	@Override
	public String toString() {
		return "CustomFilesDTO [projectId=" + projectId + ", customFile=" + customFile + "]";
	}

}
