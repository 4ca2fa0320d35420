package com.syvira.tac.common.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A block of previewed lines: one sheet (type "excel", name = sheet name) or the text of a file (type "text").
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PreviewBlockDto {
	private String name;
	private List<String> data;
	private String type;
}
