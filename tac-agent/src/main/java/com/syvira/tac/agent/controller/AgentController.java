/*
 * Serves two GET calls that frameworks make under the agent's path. One hands the framework code
 * to AgentService and returns the resulting properties map as a JSON object. The other only logs
 * an abort confirmation and answers with a JSON string. @CrossOrigin lets browser pages from other
 * origins call both.
 */
package com.syvira.tac.agent.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.service.AgentService;
import com.syvira.tac.common.util.CommonUtility;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Agent-level endpoints under /agent/v1/agents/{agentId} that the frameworks call outside the
 * per-run controller.
 */
@RestController
@CrossOrigin
@RequestMapping("/agent/v1/agents/{agentId}")
public class AgentController {

	private static final Logger logger = LoggerFactory.getLogger(AgentController.class);
	/**
	 * Resolved once from CommonUtility.getBaseDir when the class loads, and shared as a public
	 * constant.
	 */
	public static final String home = CommonUtility.getBaseDir();

	@Autowired
	private AgentService agentService;

	/**
	 * The properties a framework loads at start (AgentClient.loadAgentInfoProperties).
	 */
	@GetMapping(value = "/framework/{frameworkCode}/properties", produces = "application/json")
	public ResponseEntity<String> getFrameworkProperties(@PathVariable("frameworkCode") String frameworkCode)
			throws JsonProcessingException {
		// The map's keys and values are plain Objects, so Jackson writes each in whatever type it
		// holds; a null map becomes the JSON text null.
		Map<Object, Object> properties = agentService.getFrameworkProperties(frameworkCode);
		return new ResponseEntity<>(new ObjectMapper().writeValueAsString(properties), HttpStatus.OK);
	}

	/**
	 * A framework confirms that it has aborted the given test run.
	 */
	@GetMapping("/tre/{testRunExecutionId}/abortConfirmation/{testRunId}")
	public ResponseEntity<String> abortConfirmation(@PathVariable("testRunExecutionId") Integer testRunExecutionId,
			@PathVariable("testRunId") String testRunId) throws JsonProcessingException {
		// The run is identified only in this log line; no other state is touched.
		logger.info("Abort confirmed by framework for test run {} (execution {}).", testRunId, testRunExecutionId);
		// Writing the String through ObjectMapper quotes it, so the body is "success" with its
		// quotes, as JSON text, not the bare word.
		return new ResponseEntity<>(new ObjectMapper().writeValueAsString("success"), HttpStatus.OK);
	}
}
