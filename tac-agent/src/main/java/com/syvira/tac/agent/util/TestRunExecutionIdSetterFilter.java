/*
 * Servlet filter run once per request that takes the agent id and test run execution id from the
 * request path, binds them to the handling thread, and sets response headers. It then calls the
 * pause wait before passing the request down the chain.
 */
package com.syvira.tac.agent.util;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jcodec.common.logging.Logger;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter that extracts the agent id and the test run execution id from incoming request URLs
 * of the form "/agent/v1/agents/{uuid}/tre/{testRunExecutionId}/..." or
 * "/agent/v1/agents/{uuid}/re/{testRunExecutionId}/..." and binds them to the current thread.
 */

@Component
public class TestRunExecutionIdSetterFilter extends OncePerRequestFilter {

	/**
	 * The character class allows lowercase hex digits, backslash and hyphen, exactly 36 of them,
	 * so an uppercase UUID does not match.
	 */
	private static final String BASE_RESOURCE_URL_PATTERN = "/agent/v1/agents/([a-f0-9\\\\-]{36})";
	/**
	 * Group 1 is the agent id and group 2 the execution id digits. find() is used, so the pattern
	 * may match anywhere inside the URI.
	 */
	private static final Pattern TRE_ID_PATTERN = Pattern.compile(BASE_RESOURCE_URL_PATTERN + "/tre/([0-9]+)(/.*)?");
	private static final Pattern RE_ID_PATTERN = Pattern.compile(BASE_RESOURCE_URL_PATTERN + "/re/([0-9]+)(/.*)?");
	private static final Pattern AGENT_ID_PATTERN = Pattern.compile(BASE_RESOURCE_URL_PATTERN);

	void waitIfTestRunPaused(int testRunExecutionId,String machineId){
		MasterAgentExecutor.waitOnTestRunPause(testRunExecutionId, machineId);
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		String url = request.getRequestURI();
		int testRunExecutionId = 0;
		String agentId = "0";
		Matcher m = TRE_ID_PATTERN.matcher(url);
		Matcher m2 = RE_ID_PATTERN.matcher(url);
		boolean treFound = m.find();
		boolean reFound = m2.find();

		if (treFound || reFound){

			try {
				// When both patterns match, the "/re/" match takes precedence.
				if(reFound) {
					m = m2;
				}
				String testRunExecutionIdString = m.group(2);
				String agentIdString = m.group(1);
				// A digit string too large for an int throws NumberFormatException, which is
				// caught; since agentId is assigned after parsing, both stay at their defaults, 0
				// and "0".
				testRunExecutionId = Integer.parseInt(testRunExecutionIdString);
				agentId = agentIdString;
			} catch (NumberFormatException e) {
			} catch (ArrayIndexOutOfBoundsException arb){}
		} else {
			// Without a "/tre/" or "/re/" segment only the agent id is taken, and the execution id
			// stays 0.
			Matcher m1 = AGENT_ID_PATTERN.matcher(url);
			if(m1.find()) {
				try {
					String agentIdString = m1.group(1);
					agentId = agentIdString;
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				}
			}
		}
		// Both values are set on every request, defaults included, which overwrites whatever a
		// reused thread still held.
		LoadConfigFile.setAgentId(agentId);
		TestRunExecutionData.setCurrentTestRunExecutionId(testRunExecutionId);
		Logger.info("Setting the Current Test Run Execution ID to {} for the URL {}", testRunExecutionId, url);
		response.setHeader("X-Test-Run-Execution-Id", String.valueOf(testRunExecutionId));
		response.setHeader("X-Agent-Id", String.valueOf(agentId));
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");
		// Called before the chain, so any wait it performs delays the request handler.
		waitIfTestRunPaused(testRunExecutionId,agentId);
		filterChain.doFilter(request, response);
	}
}
