/*
 * Declares one operation that takes rows of field details and a row number and returns rows of the
 * same shape.
 */
package com.syvira.tac.common.support;

import com.syvira.tac.common.dto.FieldDetail;

import java.util.List;

public interface IFrameworkExecutorSupport {
	public List<List<FieldDetail>> convertIndentifierValuefromTestData(List<List<FieldDetail>> fields, Integer rowNumber);
}
