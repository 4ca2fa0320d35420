/*
 * Contract for renaming one attribute of a transaction validation.
 */
package com.syvira.tac.common.util;

import com.syvira.tac.common.dto.ITransactionValidation;

public interface IRenameAttribute {

	ITransactionValidation renameAttribute(ITransactionValidation transaction, String oldName, String newName) throws Exception;
	
}
