/*
 * Maps transaction attribute ids to lists of parameter names, with int overloads that wrap the id
 * in a new TransactionAttributeId before delegating to HashMap.
 */
package com.syvira.tac.common.dto;

import java.util.HashMap;
import java.util.List;

public class AttributeParameterLinkageMap extends HashMap<TransactionAttributeId, List<String>> {

	private static final long serialVersionUID = 1L;

	public boolean containsKey(int transactionAttributeId) {
		// An int lookup matches a stored key only if TransactionAttributeId objects built from the
		// same int are equal and share a hash code.
		return super.containsKey(new TransactionAttributeId(transactionAttributeId));
	}

	public List<String> get(int transactionAttributeId) {
		return super.get(new TransactionAttributeId(transactionAttributeId));
	}

	public List<String> put(int transactionAttributeId, List<String> parameters) {
		return super.put(new TransactionAttributeId(transactionAttributeId), parameters); 
	}
}
