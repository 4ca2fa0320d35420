/*
 * Wraps a map of saved validation result values so it can be passed as an IAsyncUpdateDTO. The
 * constructor and setter keep the caller's map by reference.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.support.IAsyncUpdateDTO;

import java.util.Map;

public class ValidationStatusResultWrapper implements IAsyncUpdateDTO {
	
	private Map< String, Object > saveValidationResult;

	public ValidationStatusResultWrapper( Map< String, Object > saveValidationResult ) {
		this.saveValidationResult = saveValidationResult;
	}
	
	public Map< String, Object > getSaveValidationResult() {
		return saveValidationResult;
	}

	public void setSaveValidationResult( Map< String, Object > saveValidationResult ) {
		this.saveValidationResult = saveValidationResult;
	}

}
