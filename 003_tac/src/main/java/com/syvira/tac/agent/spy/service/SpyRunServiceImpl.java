package com.syvira.tac.agent.spy.service;

import com.syvira.tac.attributemap.CustomFieldAttribute;
import com.syvira.tac.attributemap.SpyGetElementsRequest;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SearchContextHandler;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumLocator;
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

	/**
	 * Before a spy browser is opened: running scan and reconcile loops are asked to stop, and the
	 * search contexts of an earlier spy browser are dropped.
	 */
	public void initializeSpyRun() {
		spyElementsHandler.resetSpyFlags();
		scHandler.clean();
	}

	/**
	 * Single locators are highlighted through a throwaway attribute with id 0, so the element cached
	 * for id 0 by an earlier highlight is dropped first.
	 */
	public void prepareHighlight() {
		SeleniumLocator.clearWebElementCache();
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
