/*
 * Bundles one validation's settings in a test run: timing and retry times, action data, the source
 * condition, and attribute and transaction details. Lombok supplies accessors, equals, hashCode
 * and toString over all fields.
 */
package com.syvira.tac.common.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@NoArgsConstructor
@ToString
@Data
public class TestRunValidationPropertiesDTO {
	private ValidationTime time;
	private List<ValidationTime> retryTime;
	private Integer currentIterator;
	private Map<String, Object> actionData;
	private String sourceCondition;
	private boolean displayFullSourceCondition;
	private String attributeName;
	/**
	 * For a boolean named like this, Lombok generates isLinkedAttribute() and
	 * setLinkedAttribute().
	 */
	private boolean isLinkedAttribute;
	private boolean secretValueInd;
	private Integer executionOrder;
	private Integer transactionId;
	private boolean localTransactionInd;
	/**
	 * Being a primitive int, it reads 0 rather than null when unset.
	 */
	private int attributeId;
	private String validationType;
    private Map<String,String> fieldIdentifierAttributes;

}
