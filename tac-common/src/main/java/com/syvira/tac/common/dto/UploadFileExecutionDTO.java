/*
 * Holds one file's details for an execution step as a plain mutable bean whose accessors read and
 * write fields without checks.
 */
package com.syvira.tac.common.dto;

public class UploadFileExecutionDTO {

	private int fileId;
	private boolean isLocal;
	private String value;
	private int linkedFileId;
	private boolean compressed;
	private boolean extractInd;
	private String fileName;
	
	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	/**
	 * The property is named local, so the accessors are isLocal and setLocal even though the field
	 * itself is called isLocal.
	 */
	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getLinkedFileId() {
		return linkedFileId;
	}

	public void setLinkedFileId(int linkedFileId) {
		this.linkedFileId = linkedFileId;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}
	
	public boolean isExtractInd() {
		return extractInd;
	}

	public void setExtractInd(boolean extractInd) {
		this.extractInd = extractInd;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Prints every field, with unset ints shown as 0 and unset strings as null.
	 */
	@Override
	public String toString() {
		return "UploadFileExecutionDTO [fileId=" + fileId + ", isLocal=" + isLocal + ", value=" + value
				+ ", linkedFileId=" + linkedFileId + ", compressed=" + compressed + ", extractInd=" + extractInd
				+ ", fileName=" + fileName + "]";
	}

	
}
