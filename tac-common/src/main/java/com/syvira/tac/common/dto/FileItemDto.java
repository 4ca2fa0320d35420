package com.syvira.tac.common.dto;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of a file-browser listing; type is "directory" or "file".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileItemDto {
	private String name;
	private String type;
	private String path;
	private long size;
	private Timestamp modifiedAt;
	private String extension;
	private boolean isHidden;
	private boolean canRead;
	private boolean canWrite;
	private String permissions;
	private boolean isViewable;
}
