/*
 * Read and write contract for a transaction validation. It exposes an id, an action flag, and the
 * technology, action and validation types as enums. Custom validation is held both as a string and
 * as a CustomValidationList, and additional info as a DTO or a plain string.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.TransactionTechnology;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.util.CustomValidationList;

public interface ITransactionValidation {

	public boolean isActionInd();

	public TransactionTechnology getTransactionTechnology();

	public ActionTypes getActionTypeEnum();

	public ValidationType getValidationTypeEnum();

	/**
	 * The interface does not say how implementations keep the string and list forms of custom
	 * validation in step.
	 */
	public String getCustomValidation();

	public void setCustomValidation(String customValidation);

	public CustomValidationList getCustomValidationList();

	public void setCustomValidationList(CustomValidationList customValidationList);

	public TransactionValidationAdditionalInfoDto getAddlInfoDto();

	void setAddlInfoDto(TransactionValidationAdditionalInfoDto additionalInfoDto);

	void setAdditionalInfo(String string);

    int getTransactionValidationId();

}
