package com.syvira.tac.common.dto;

import lombok.Data;

/**
 * A zipped or plain file from the server; name tells its kind ("identifier", "validation", "function").
 */
@Data
public class FileResourceDTO {
	private String name;
	private byte[] file;
}
