package com.syvira.tac.common.dto;

import java.util.List;

import lombok.Data;

/**
 * One field of a gRPC request/response tree; nested messages hang below it as a LineItemMap.
 */
@Data
public class LineItem {
	private String name;
	private String type;
	private String path;
	private String parentPath;
	private String arrayType;
	private String attrName;
	private List<String> enumVariables;
	private Object example;
	private List<LineItemMap> lineItemList;
	private LineItemMap lineItemMap;
	private boolean parameterInd;
	private boolean repeated;
}
