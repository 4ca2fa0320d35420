/*
 * Maps POST endpoints under /agent/v1/agents/{agentId}/spy onto two injected workers. Browser
 * opening, test data, manual input and frame switching go to SpyExecutor, while highlighting,
 * fetching and the scan and reconcile loops go to SpyElementsHandler. The agentId path segment is
 * matched, but no handler reads it. Each handler passes its input straight through and returns the
 * callee's result unchanged.
 */
package com.syvira.tac.agent.spyController;

import com.syvira.tac.attributemap.CustomFieldAttribute;
import com.syvira.tac.attributemap.ManualInputResponse;
import com.syvira.tac.attributemap.ReconcileAttributes;
import com.syvira.tac.attributemap.SpyGetElementsRequest;
import com.syvira.tac.common.dto.FieldDetail;
import com.syvira.tac.common.dto.SpyAttribute;
import com.syvira.tac.framework.selenium.spyImplementation.SpyElementsHandler;
import com.syvira.tac.spyExecutor.SpyExecutor;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The object spy's endpoints. A scan and a reconcile answer when their loop ends (a scan when the
 * page is done, a reconcile when stopped); their results arrive over {@link WebSocketService}.
 */
@RestController
@CrossOrigin
@RequestMapping("/agent/v1/agents/{agentId}/spy")
public class SpyController {

	@Autowired
	SpyExecutor spyExecutor;

	@Autowired
	SpyElementsHandler spyElementsHandler;

	/**
	 * Both query parameters are required by default, so Spring rejects a request missing either
	 * one before initializeBrowser runs.
	 */
	@PostMapping("/openBrowser")
	public void openBrowser(@RequestParam String browser, @RequestParam String url) {
		spyExecutor.initializeBrowser(browser, url);
	}

	@PostMapping("/highlight")
	public List<CustomFieldAttribute> highlight(@RequestBody List<SpyAttribute> spyAttributes) {
		return spyElementsHandler.highlightSpyAttributes(spyAttributes, null, false);
	}

	@PostMapping("/highlightLocator")
	public CustomFieldAttribute highlightLocator(@RequestParam String option, @RequestBody List<FieldDetail> locator) {
		return spyElementsHandler.highlightSpyLocators(locator, option);
	}

	@PostMapping("/fetch")
	public List<CustomFieldAttribute> fetch(@RequestBody List<SpyAttribute> spyAttributes) {
		return spyElementsHandler.fetchSpyElements(spyAttributes, null);
	}

	@PostMapping("/feed")
	public List<CustomFieldAttribute> feed(@RequestBody List<SpyAttribute> spyAttributes) {
		// prepareTestData receives the full list, including attributes without locators, while
		// only the filtered list is searched for test data.
		spyExecutor.prepareTestData(spyAttributes);
		return spyExecutor.findAttributesWithTestData(spyExecutor.filterAttributesWithLocators(spyAttributes));
	}

	@PostMapping("/scan")
	public void startScan(@RequestBody SpyGetElementsRequest request) {
		// startSpy gets the request's attribute list alongside the whole request object.
		spyElementsHandler.startSpy(request.getSpyAttributes(), request);
	}

	/**
	 * Scan and reconcile each have their own stop endpoint; this one calls only stopSpyThread and
	 * leaves a running reconcile loop alone.
	 */
	@PostMapping("/scan/stop")
	public void stopScan() {
		spyElementsHandler.stopSpyThread();
	}

	@PostMapping("/reconcile")
	public void startReconcile(@RequestBody ReconcileAttributes reconcileAttributes) {
		spyElementsHandler.startReconcileThread(reconcileAttributes);
	}

	@PostMapping("/reconcile/stop")
	public void stopReconcile() {
		spyElementsHandler.stopReconcileThread();
	}

	/**
	 * The same ManualInputResponse type is used for the request body and the reply.
	 */
	@PostMapping("/manualInput")
	public ManualInputResponse manualInput(@RequestBody ManualInputResponse manualInputResponse) {
		return spyExecutor.handleManualInput(manualInputResponse);
	}

	/**
	 * The body is a flat string-to-string map, and the Boolean result comes straight from
	 * SpyExecutor.
	 */
	@PostMapping("/switch")
	public Boolean switchToFrameOrBrowser(@RequestBody Map<String, String> manualInput) {
		return spyExecutor.switchToFrameOrBrowser(manualInput);
	}
}
