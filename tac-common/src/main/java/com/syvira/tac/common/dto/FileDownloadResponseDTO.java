/*
 * Outcome of a file download: status, message code and failure reason.
 */
package com.syvira.tac.common.dto;

import lombok.Data;

@Data
public class FileDownloadResponseDTO {
	private String status;
	private String messageCode;
	private String failureReason;
}
