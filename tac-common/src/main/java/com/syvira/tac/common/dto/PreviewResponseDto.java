package com.syvira.tac.common.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to a file-browser preview: the blocks read, or an error (with the raw text when it could be read).
 */
@Data
@NoArgsConstructor
public class PreviewResponseDto {
	private boolean success;
	private String fileName;
	private String error;
	private String rawData;
	private String detectedCharset;
	private boolean hasBOM;
	private List<PreviewBlockDto> blocks;

	public PreviewResponseDto(boolean success) {
		this.success = success;
	}
}
