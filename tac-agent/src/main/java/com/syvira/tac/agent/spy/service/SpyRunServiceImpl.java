package com.syvira.tac.agent.spy.service;

import com.syvira.tac.attributemap.CustomFieldAttribute;
import com.syvira.tac.attributemap.SpyGetElementsRequest;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SearchContextHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumJavascriptExecutor;
import com.syvira.tac.framework.selenium.spyImplementation.SpyElementsHandler;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spy session state around the SpyExecutor and SpyElementsHandler jobs.
 */
@Service
public class SpyRunServiceImpl {

	@Autowired
	SpyElementsHandler spyElementsHandler;

	@Autowired
	SearchContextHandler scHandler;

	@Autowired
	BrowserControls browserControls;

	@Autowired
	SeleniumJavascriptExecutor seleniumJavascriptExecutor;

	/**
	 * Before a spy browser is opened: running scan and reconcile loops are asked to stop, and the
	 * search contexts of an earlier spy browser are dropped.
	 */
	public void initializeSpyRun() {
		spyElementsHandler.resetSpyFlags();
		scHandler.clean();
	}

	/**
	 * Before a single locator is highlighted: earlier highlights, the page script's and the spy's
	 * own boxes, are removed, so only this locator's matches are shown (and none count as matches).
	 */
	public void prepareHighlight() {
		seleniumJavascriptExecutor.clearAllHighlight();
		browserControls.clearAllSpyHighlights();
	}

	/**
	 * Reconciles the elements fetched now with those the client holds, against the saved attributes
	 * of the options: a map with "added", "existing" and "removed".
	 */
	public Map<String, Object> reconcileElements(SpyGetElementsRequest options, List<CustomFieldAttribute> fetched,
			List<CustomFieldAttribute> spyElement) throws Exception {
		return spyElementsHandler.reconcileSpyElements(options.getSpyAttributes(), options, spyElement, fetched);
	}
}
