package com.syvira.tac.framework.selenium.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.KeyboardMouseActionUtil;
import com.syvira.tac.common.util.KeyboardMouseActionUtil.ActionData;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumAttributeHandler;

import java.util.Map;

import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * KEYBOARD / MOUSE: plays the action value, e.g. "A<CTRL>A<DEL>" or "<CLICK:Name>Bob<TAB>".
 * Plain text is typed into the focused element, a key code is pressed (with SHIFT, CTRL or ALT
 * held for the character that follows), and a mouse code acts on the transaction's attribute it
 * names (DRAG-DROP names two) or, for a click without one, at the mouse's position. The agent
 * reports the action as passed, so an unknown code fails the step.
 */
public class KeyboardMouseAction extends FrameworkAction {

	private static final Map<String, Keys> KEY_NAMES = Map.of("CTRL", Keys.CONTROL, "DEL", Keys.DELETE, "ESC",
			Keys.ESCAPE, "BACKSPACE", Keys.BACK_SPACE, "PGUP", Keys.PAGE_UP, "PGDN", Keys.PAGE_DOWN);

	private final BrowserControls browserControls;

	public KeyboardMouseAction(SeleniumAttributeHandler attributeHandler, SeleniumCommonExecutor executor,
			BrowserControls browserControls) {
		super(attributeHandler, executor);
		this.browserControls = browserControls;
	}

	@Override
	protected ValidationStatus perform(ValidationModel model, Attribute attribute, FrameworkValidationEntity request) {
		Actions actions = new Actions(browserControls.getDriver());
		for (ActionData action : KeyboardMouseActionUtil.parseActionString(model.getActionValue())) {
			switch (action.code) {
			case "DATA":
				actions.sendKeys(executor.translateTestData(action.data));
				break;
			case "CLICK":
				if (action.parameters == null) {
					actions.click();
				} else {
					actions.click(element(action, 0));
				}
				break;
			case "DOUBLE-CLICK":
				actions.doubleClick(element(action, 0));
				break;
			case "CONTEXT-CLICK":
				actions.contextClick(element(action, 0));
				break;
			case "MOUSE-MOVE":
				actions.moveToElement(element(action, 0));
				break;
			case "CLICK-HOLD":
				actions.clickAndHold(element(action, 0));
				break;
			case "DRAG-DROP":
				actions.dragAndDrop(element(action, 0), element(action, 1));
				break;
			default:
				Keys key = key(action.code);
				if (action.data != null) {
					actions.keyDown(key).sendKeys(action.data).keyUp(key);
				} else {
					actions.sendKeys(key);
				}
			}
		}
		actions.perform();
		return ValidationStatus.PASS;
	}

	private WebElement element(ActionData action, int index) {
		String name = action.parameters == null || action.parameters.size() <= index ? null
				: action.parameters.get(index);
		Attribute attribute = executor.getCurrentTransaction().getAttributes().stream()
				.filter(a -> a.getName().equalsIgnoreCase(name)).findFirst()
				.orElseThrow(() -> error("Attribute " + name + " of the keyboard / mouse action is not in the transaction"));
		return attributeHandler.findWebElement(attribute);
	}

	private Keys key(String code) {
		Keys key = KEY_NAMES.get(code);
		if (key == null) {
			try {
				key = Keys.valueOf(code.replace('-', '_'));
			} catch (IllegalArgumentException e) {
				throw error("Unknown keyboard / mouse action : " + code);
			}
		}
		return key;
	}

	private TACException error(String message) {
		executor.getFailureDetail().setMessage(message);
		return new TACException(message);
	}
}
