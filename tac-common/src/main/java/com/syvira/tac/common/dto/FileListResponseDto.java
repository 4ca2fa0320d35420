/*
 * A folder listing: the path shown, its parent path, and the entries inside.
 */
package com.syvira.tac.common.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileListResponseDto {
	private String currentPath;
	private String parentPath;
	private List<FileItemDto> items;
}
