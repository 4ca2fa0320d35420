package com.syvira.tac.framework.selenium.common.frameworkLayer;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.support.pagefactory.ByAll;

/**
 * A By over a list of By: it finds the elements matched by any of them, in list order.
 */
public class ByAllLocators extends ByAll {

	private static final long serialVersionUID = 1L;

	public ByAllLocators(List<By> bys) {
		super(bys.toArray(new By[0]));
	}
}
