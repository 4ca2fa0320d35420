/*
 * Answers whether a transaction validation can have an attribute renamed, and performs the rename,
 * by looking up its Action or Validation through the two injected managers. The isActionInd flag
 * picks the lookup: an action by technology and action type, otherwise a validation by technology
 * and validation type. supportsRenameAttribute says yes when the found object implements
 * IRenameAttribute or, for validations, when a validation condition is present. renameAttribute
 * follows both routes, first rewriting the condition text through the validation and then passing
 * the whole object to the IRenameAttribute implementation.
 */
package com.syvira.tac.common.util;

import com.syvira.tac.common.actions.Action;
import com.syvira.tac.common.actions.ActionManager;
import com.syvira.tac.common.dto.ITransactionValidation;
import com.syvira.tac.common.dto.TransactionValidationAdditionalInfoDto;
import com.syvira.tac.common.validations.Validation;
import com.syvira.tac.common.validations.ValidationManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActionValidationHelperUtil {
	
	@Autowired
	ActionManager actionManager;
	
	@Autowired
	ValidationManager validationManager;
	
	public boolean supportsRenameAttribute(ITransactionValidation itr) throws Exception {
		boolean ret=false;
		if(itr.isActionInd()) {
			Action action=actionManager.getAction(itr.getTransactionTechnology(), itr.getActionTypeEnum());
			if(action instanceof IRenameAttribute) ret=true;
		}else{
			Validation validation=validationManager.getValidation(itr.getTransactionTechnology(), itr.getValidationTypeEnum());
			if(validation instanceof IRenameAttribute) ret=true;
			// A present condition is enough on its own, because renameAttribute rewrites the
			// condition text through the validation even when the validation itself is not an
			// IRenameAttribute.
			if(itr.getAddlInfoDto()!=null && itr.getAddlInfoDto().getValidationCondition()!=null) ret=true;
		}
		return ret;
	}

	
	public ITransactionValidation renameAttribute(ITransactionValidation itr,String oldAttributeName,String newAttributeName) throws Exception{
		ITransactionValidation ret=itr;
		IRenameAttribute ira=null;
		if(itr.isActionInd()) {
			Action action=actionManager.getAction(itr.getTransactionTechnology(), itr.getActionTypeEnum());;
			if(action instanceof IRenameAttribute) ira=(IRenameAttribute)action;
		}else{
			Validation validation=validationManager.getValidation(itr.getTransactionTechnology(), itr.getValidationTypeEnum());
			if(validation instanceof IRenameAttribute) ira=(IRenameAttribute)validation;
			TransactionValidationAdditionalInfoDto addlInfoDto=itr.getAddlInfoDto();
			String validationCondition=addlInfoDto!=null ? addlInfoDto.getValidationCondition() : null;
			if(validationCondition!=null && !validationCondition.isEmpty()) {
				// The condition is rewritten on the same additional-info object and set back on
				// itr before the IRenameAttribute step, so that step sees the renamed condition.
				addlInfoDto.setValidationCondition(validation.renameAttribute(validationCondition, oldAttributeName, newAttributeName));
				itr.setAddlInfoDto(addlInfoDto);
			}
		}
		// When neither lookup gives an IRenameAttribute, itr itself is returned, with at most its
		// condition changed.
		if(ira!=null) ret=ira.renameAttribute(itr,oldAttributeName,newAttributeName);
		return ret;
	}

}
