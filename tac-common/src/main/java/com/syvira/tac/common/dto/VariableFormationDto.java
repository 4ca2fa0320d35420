/*
 * Holds one variable's name, position and secret flag, together with its initial, previous and
 * final values. The initial and final getters return an empty string in place of null, while the
 * previous value is returned exactly as stored.
 */
package com.syvira.tac.common.dto;

public class VariableFormationDto {

	private String variableName;
	private Object initial_value;
	private Object final_value;
	private Object previous_value;
	private String position;
	private boolean secretParameterInd;

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName( String variableName ) {
		this.variableName = variableName;
	}

	public Object getInitial_value() {
		// A missing initial value reads as "" so callers get a non-null value.
		if( initial_value != null ) {
			return initial_value;
		} else {
			return "";
		}
	}

	public void setInitial_value( Object initial_value ) {
		this.initial_value = initial_value;
	}

	public Object getFinal_value() {
		if( final_value != null ) {
			return final_value;
		} else {
			return "";
		}
	}

	public void setFinal_value( Object final_value ) {
		this.final_value = final_value;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition( String position ) {
		this.position = position;
	}

	/**
	 * Unlike the initial and final values, this may return null.
	 */
	public Object getPrevious_value() {
		return previous_value;
	}

	public void setPrevious_value( Object previous_value ) {
		this.previous_value = previous_value;
	}

	public boolean isSecretParameterInd() {
		return secretParameterInd;
	}

	public void setSecretParameterInd( boolean secretParameterInd ) {
		this.secretParameterInd = secretParameterInd;
	}

	@Override
	public String toString() {
		// Prints the raw fields, so an unset initial or final value appears as "null" here even
		// though its getter returns "".
		return "VariableFormationDto [variableName=" + variableName + ", initial_value=" + initial_value + ", final_value=" + final_value
				+ ", previous_value=" + previous_value + ", position=" + position + ", secretParameterInd =" + secretParameterInd + "]";
	}

}
