package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.CustomValidationDTO;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ITransactionValidation;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CustomValidationList;
import com.syvira.tac.common.util.IRenameAttribute;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * This class handles the Keyboard/Mouse action. It renames attribute
 * references in click, double click, drag and drop, mouse move, click and
 * hold and context click action values.
 */
@Component
public class KeyboardMouseActions extends GenericActions implements IRenameAttribute {

	@Override
	public void afterPropertiesSet() throws Exception {
		ActionManager.addActionType(ActionTypes.KEYBOARDMOUSE, this);
	}

	/**
	 * Only the first CustomValidationDTO is rewritten. A null list throws TACException, and a null
	 * action value is left unchanged.
	 */
	@Override
	public ITransactionValidation renameAttribute(ITransactionValidation itr, String oldAttributeName, String newAttributeName) {
		CustomValidationList cvl = itr.getCustomValidationList();
		if (cvl != null) {
			CustomValidationDTO cve = cvl.get(0);
			String actionValue = cve.getActionValue();
			if (actionValue != null) {
				// The lookbehind renames only a name that directly follows one of these tags, e.g.
				// "<CLICK:old>" becomes "<CLICK:new>". Both names are matched and inserted literally.
				Pattern pattern = Pattern.compile("(?<=<CLICK:|<DOUBLE-CLICK:|<DRAG-DROP:|<MOUSE-MOVE:|<CLICK-HOLD:|<CONTEXT-CLICK:)" + Pattern.quote(oldAttributeName) + "(?=[:>])");
				Matcher matcher = pattern.matcher(actionValue);
				actionValue = matcher.replaceAll(Matcher.quoteReplacement(newAttributeName));
				// A drag-and-drop value can also hold a name between ':' and '>', e.g.
				// "<DRAG-DROP:a:b>" renaming b to c gives "<DRAG-DROP:a:c>".
				if (actionValue.contains(oldAttributeName+">") && actionValue.contains("DRAG-DROP")) {
					Pattern pattern1 = Pattern.compile("(?<=:)" + Pattern.quote(oldAttributeName) + "(?=>)");
					Matcher matcher1 = pattern1.matcher(actionValue);
					actionValue = matcher1.replaceAll(Matcher.quoteReplacement(newAttributeName));
				}
				cve.setActionValue(actionValue);
			}
			return itr;
		} else
			throw new TACException(String.format("customValidtion is null for transaction_Validation_id %d ",itr.getTransactionValidationId()));
	}

	@Override
	public boolean waitForServerResponse() {
		return false;

	}

	/**
	 * Execution does nothing and always reports PASS.
	 */
	@Override
	public ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal, Map<String, Object> exportParamMap) {

		return ValidationStatus.PASS;

	}
}
