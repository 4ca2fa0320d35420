/*
 * Collects error texts through the transaction instead of the validated attribute. readActual
 * takes the current transaction from the executor, looks for the error-message standard attribute,
 * finds all of its elements and reads their values. The actual is always a list of strings.
 */
package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.Transaction;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.SourceType;
import com.syvira.tac.common.enums.StandardAttribute;
import com.syvira.tac.framework.common.executor.Executor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * ERROR MESSAGE: the texts of the transaction's standard attribute TAC_APP_ERROR_MESSAGES
 * (transaction level before project level); no such attribute, or none on the page, means no
 * error messages.
 */
public class ErrorMessageValidation extends WebValidation {

	/**
	 * Supplies the current transaction; the attribute passed to readActual is ignored.
	 */
	private final Executor executor;

	public ErrorMessageValidation(SeleniumAttributeHandler attributeHandler, Executor executor) {
		super(attributeHandler);
		this.executor = executor;
	}

	/**
	 * Returns false because the messages come from a standard attribute of the transaction, not
	 * from the validated one.
	 */
	@Override
	public boolean isAttributeBasedValidation() {
		return false;
	}

	@Override
	protected Object readActual(ValidationModel model, Attribute attribute) {
		Transaction transaction = executor.getCurrentTransaction();
		// findFirst over the concatenated stream makes a transaction-level attribute win over a
		// project-level one of the same name: when both are present, the transaction-level one is
		// used.
		Attribute errorMessages = transaction == null ? null
				: Stream.concat(transaction.getTransactionLevelStandardAttributes().stream(),
						transaction.getProjectLevelStandardAttributes().stream())
						.filter(a -> StandardAttribute.TAC_APP_ERROR_MESSAGES.name().equals(a.getName())).findFirst()
						.orElse(null);
		List<String> ret = new ArrayList<>();
		if (errorMessages != null) {
			Object texts = attributeHandler.getValidateAllElements(attributeHandler.findWebElements(errorMessages, true),
					errorMessages, SourceType.VALUE, null);
			// A result that is not a list adds nothing. Each list entry is converted with
			// String.valueOf, so a null entry becomes "null".
			if (texts instanceof List) {
				((List<?>) texts).forEach(t -> ret.add(String.valueOf(t)));
			}
		}
		return ret;
	}
}
