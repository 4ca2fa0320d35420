package com.syvira.tac.common.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Local paths of the files to upload, or an error (status "ERROR") / a request to retry ("RETRY").
 */
@Data
public class FrameworkUploadFileDTO {
	private String status;
	private String errorMessage;
	private List<String> filePaths = new ArrayList<>();
}
