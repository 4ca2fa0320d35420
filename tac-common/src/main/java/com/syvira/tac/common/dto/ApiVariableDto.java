/*
 * Mutable bean describing one variable of an API transaction: where it sits, its name and path,
 * whether it belongs to the request, and its ids, sequence number, read-only flag, format, data
 * type and allowed values. It can be built empty and filled through setters, or built through one
 * of two positional constructors, and toString renders every field in declaration order.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.AttributeDataType;
import com.syvira.tac.common.enums.BasicFieldType;

import java.util.List;

public class ApiVariableDto {

	public ApiVariableDto() {}

	/**
	 * Sets all thirteen fields; four int arguments run side by side (referenceId through seqNo),
	 * so swapping two still compiles and silently stores ids in the wrong fields.
	 */
	public ApiVariableDto(BasicFieldType position, String name,
			String path, boolean isRequest, String fullText, int referenceId,
			int transactionId, int nestedTransId, int seqNo, boolean readOnlyInd, String format,
			AttributeDataType type, List<String> enums) {
		this.position = position;
		this.name = name;
		this.path = path;
		this.isRequest = isRequest;
		this.fullText = fullText;
		// Goes through the setter, which is a plain assignment, so the effect is the same as
		// writing the field directly.
		this.setReferenceId(referenceId);
		this.transactionId = transactionId;
		this.nestedTransId = nestedTransId;
		this.seqNo = seqNo;
		this.readOnlyInd = readOnlyInd;
		this.format = format;
		this.type = type;
		this.enums = enums;
	}

	/**
	 * Leaves readOnlyInd false and format, type and enums null, so callers needing those must set
	 * them afterwards.
	 */
	public ApiVariableDto(BasicFieldType position, String name,
			 String path, boolean isRequest, String fullText, int referenceId,
			 int transactionId, int nestedTransId, int seqNo) {
		this.position = position;
		this.name = name;
		this.path = path;
		this.isRequest = isRequest;
		this.fullText = fullText;
		this.setReferenceId(referenceId);
		this.transactionId = transactionId;
		this.nestedTransId = nestedTransId;
		this.seqNo = seqNo;
	}

	/**
	 * These five fields have package access, so classes in this package can change them without
	 * going through the setters.
	 */
	BasicFieldType position;
	String name;
	String path;
	/**
	 * Exposed as the bean property request through isRequest and setRequest.
	 */
	boolean isRequest;
	String fullText;
	private int referenceId;
	private int transactionId;
	private int nestedTransId;
	private int seqNo;
	private boolean readOnlyInd;
	private String format;
	private AttributeDataType type;
	/**
	 * Held by reference: the constructor and setEnums store the given list, and getEnums returns
	 * that same list.
	 */
	private List<String> enums;


	public BasicFieldType getPosition() {
		return position;
	}

	public void setPosition(BasicFieldType position) {
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isRequest() {
		return isRequest;
	}

	public void setRequest(boolean isRequest) {
		this.isRequest = isRequest;
	}

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	public int getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(int referenceId) {
		this.referenceId = referenceId;
	}

	public int getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	public int getNestedTransId() {
		return nestedTransId;
	}

	public void setNestedTransId(int nestedTransId) {
		this.nestedTransId = nestedTransId;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}


	public boolean isReadOnlyInd() {
		return readOnlyInd;
	}

	public void setReadOnlyInd(boolean readOnlyInd) {
		this.readOnlyInd = readOnlyInd;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public AttributeDataType getType() {
		return type;
	}

	public void setType(AttributeDataType type) {
		this.type = type;
	}

	public List<String> getEnums() {
		return enums;
	}

	public void setEnums(List<String> enums) {
		this.enums = enums;
	}

	@Override
	public String toString() {
		// Null references append as the text null, and enums prints through the list's own
		// toString.
		final StringBuilder builder = new StringBuilder();
		builder.append("ApiVariableDto [position=");
		builder.append(position);
		builder.append(", name=");
		builder.append(name);
		builder.append(", path=");
		builder.append(path);
		builder.append(", isRequest=");
		builder.append(isRequest);
		builder.append(", fullText=");
		builder.append(fullText);
		builder.append(", referenceId=");
		builder.append(referenceId);
		builder.append(", transactionId=");
		builder.append(transactionId);
		builder.append(", nestedTransId=");
		builder.append(nestedTransId);
		builder.append(", seqNo=");
		builder.append(seqNo);
		builder.append(", readOnlyInd=");
		builder.append(readOnlyInd);
		builder.append(", format=");
		builder.append(format);
		builder.append(", type=");
		builder.append(type);
		builder.append(", enums=");
		builder.append(enums);
		builder.append("]");
		return builder.toString();
	}

}
