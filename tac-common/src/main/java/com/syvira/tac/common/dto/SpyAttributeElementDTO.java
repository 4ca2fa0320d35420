package com.syvira.tac.common.dto;

import org.openqa.selenium.WebElement;

/**
 * Pairs a located WebElement with the Attribute that describes it. The element is valid only
 * within the driver session that found it.
 */
public class SpyAttributeElementDTO {
	private WebElement element;
	private Attribute getCurrentAttribute;

	/**
	 * 
	 * @return the element
	 */
	public WebElement getElement() {
		return element;
	}

	/**
	 * @param element
	 *            the element to set
	 */
	public void setElement(WebElement element) {
		this.element = element;
	}

	/**
	 * @return the getCurrentAttribute
	 */
	public Attribute getAttribute() {
		return getCurrentAttribute;
	}

	/**
	 * @param attribute
	 *            the attribute to set
	 */
	public void setAttribute(Attribute attribute) {
		this.getCurrentAttribute = attribute;
	}

	@Override
	public String toString() {
		return "SpyElementAttributeDTO [element=" + element + ", Attribute=" + getCurrentAttribute + "]";
	}

}
