/*
 * Pairs one validation request entity with a list of actual values. The constructor makes both
 * non-null, so addActual can be called at once.
 */
package com.syvira.tac.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ValidationRequestWrapper {

	private FrameworkValidationEntity validationRequest;

	private List< Object > actuals;

	public FrameworkValidationEntity getValidationRequest() {
		// A null request yields a new empty entity that is not stored, so changes made to it are
		// lost unless passed back through setValidationRequest.
		return validationRequest == null ? new FrameworkValidationEntity() : validationRequest;
	}

	public void setValidationRequest( FrameworkValidationEntity validationRequest ) {
		this.validationRequest = validationRequest;
	}

	public List< Object > getActuals() {
		return actuals;
	}

	public void setActuals( List< Object > actuals ) {
		this.actuals = actuals;
	}

	public ValidationRequestWrapper() {
		validationRequest = new FrameworkValidationEntity();
		actuals = new ArrayList<>();
	}

	public void addActual(Object actual ) {
		// setActuals(null) can leave the list unset, so it is recreated here before the add.
		if( actuals == null ) {
			actuals = new ArrayList<>();
		}
		actuals.add( actual );
	}

}
