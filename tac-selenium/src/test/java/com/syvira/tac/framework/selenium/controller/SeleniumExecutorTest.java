/*
 * Launches the Selenium framework as a separate JVM in a temporary folder and points it at an
 * in-process HttpServer that plays the agent. answer() serves the queued COMMANDS, one per
 * nextStep/web poll, and records every request and every saved step result. runFramework waits for
 * the process to end before any test runs. The two tests then only inspect the recorded exit code,
 * requests and step results.
 */
package com.syvira.tac.framework.selenium.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The framework program as the agent launches it, against a test double of the agent's REST side
 * that hands out a test run: TestRunStarted, a step, a step failed by a validation, and
 * TestRunCompleted.
 */
class SeleniumExecutorTest {

	static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * The %s adds extra executionPlan fields: an empty string for the first step, and
	 * doNotFailTestCase plus captureScreenshot for the second. Single quotes become double quotes
	 * in answer().
	 */
	static final String PLAN = "'executionPlan':{'testRunExecutionId':1,'projectId':1,'tool':'web'%s},"
			+ "'ORjson':{'transactions':[{'transactionId':10,'transactionName':'Login',"
			+ "'attributes':[{'id':21,'name':'User','type':'Text Box'}]}]},";
	/**
	 * Served in order, one per poll of nextStep/web. Once the queue is empty, the poll gets a Wait
	 * message.
	 */
	static final Queue<String> COMMANDS = new LinkedList<>(List.of(
			"{'msg':'TestRunExecution','phase':'TestRunStarted','testRunExecutionId':1,'testRunName':'Run'}",
			"{'msg':'TestRunExecution','phase':'TestcaseExecution','testRunExecutionId':1,'tool':'web','data':{"
					+ String.format(PLAN, "") + "'teststepData':{'transactionId':10,'stepId':10,'testRunStepId':7,"
					+ "'testData':[]}}}",
			"{'msg':'TestRunExecution','phase':'TestcaseExecution','testRunExecutionId':1,'tool':'web','data':{"
					+ String.format(PLAN, ",'doNotFailTestCase':true,'captureScreenshot':true")
					+ "'teststepData':{'transactionId':10,'stepId':10,'testRunStepId':8,"
					+ "'testData':[{'attributeId':21,'before':[{'validationLinkId':31,'validationId':41}]}],"
					+ "'validations':[{'validationId':41,'name':'Fast','validationType':'CHECKPOINTPERFORMANCE',"
					+ "'validation':true,'actionOnFailure':'F','actionOnSuccess':'D'}]}}}",
			"{'msg':'TestRunExecution','phase':'TestRunCompleted','testRunExecutionId':1}"));
	/**
	 * Synchronized lists, because the server's handler thread adds to them while the JUnit thread
	 * reads them later.
	 */
	static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
	static final List<JsonNode> STEP_RESULTS = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Static so that the shared BeforeAll method can write the framework's files into it.
	 */
	@TempDir
	static Path dir;
	static int exitCode;
	static String tre;

	@BeforeAll
	static void runFramework() throws Exception {
		// Port 0 picks a free port. That port is read back for the agent URL written to
		// agent-info.
		HttpServer agent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		agent.createContext("/", SeleniumExecutorTest::answer);
		agent.start();
		String agentId = UUID.randomUUID().toString();
		// The path prefix the framework is expected to use for run 1 of this agent.
		tre = "/agent/v1/agents/" + agentId + "/tre/1/";

		// The "1-" prefix on both files matches -DexecutionId=1 given to the framework.
		Files.writeString(dir.resolve("1-agent-info.properties"),
				"agentUrlForFrameworks=http://127.0.0.1:" + agent.getAddress().getPort() + "/agent/v1\n");
		Files.writeString(dir.resolve("1-testrun.properties"), "testRunExecutionId=1\n");
		// Falls back to java.class.path when not running under surefire, so the child JVM sees the
		// same classes as the test.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder framework = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classPath, "-DexecutionId=1", "-DagentId=" + agentId, SeleniumExecutor.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("framework.out").toFile());
		// Directs the framework's log into the temporary folder.
		framework.environment().put("TAC_FW_LOG_FOLDER", dir.resolve("logs").toString());
		framework.environment().put("TAC_FW_LOG_FILE_NAME", "1_web.log.txt");
		Process process = framework.start();
		try {
			// waitFor returns false when the process is still running after 120 seconds. In that
			// case the assertion message carries the captured output.
			assertTrue(process.waitFor(120, TimeUnit.SECONDS), () -> "the framework did not end: " + output());
			exitCode = process.exitValue();
		} finally {
			// Runs even after a failed wait, so a hung framework is killed and the fake agent is
			// stopped at once.
			process.destroyForcibly();
			agent.stop(0);
		}
	}

	/**
	 * Returns the exception text instead of throwing, so building an assertion message cannot
	 * fail.
	 */
	static String output() {
		try {
			return Files.readString(dir.resolve("framework.out"));
		} catch (IOException e) {
			return e.toString();
		}
	}

	static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		REQUESTS.add(exchange.getRequestMethod() + " " + path);
		// Any path not listed below gets the JSON string "success".
		String reply = "\"success\"";
		if (path.endsWith("/framework/web/properties") || path.endsWith("/getVariableDetails")) {
			reply = "{}";
		} else if (path.endsWith("/nextStep/web")) {
			String command = COMMANDS.poll();
			reply = command == null ? "{\"msg\":\"Wait\"}" : command.replace('\'', '"');
		} else if (path.endsWith("/nextStep/web-testRunComplete")) {
			// An empty reply: a length of -1 in sendResponseHeaders sends no response body at all.
			reply = "";
		} else if (path.endsWith("/saveTestStepResult")) {
			STEP_RESULTS.add(MAPPER.readTree(body));
		} else if (path.endsWith("/agentValidation")) {
			// Echoes the posted validation with status FAIL, so every comparison made on the agent
			// side fails.
			reply = ((ObjectNode) MAPPER.readTree(body)).put("status", "FAIL").toString();
		} else if (path.endsWith("/nextActionAfterValidation")) {
			// "F" is the next action the framework receives after a validation.
			reply = "\"F\"";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@Test
	void fetchesPropertiesRunsTheStepAndEndsOnTestRunCompleted() {
		assertEquals(0, exitCode, SeleniumExecutorTest::output);
		// Fetching the properties must come before every other request.
		assertTrue(REQUESTS.get(0).endsWith("/framework/web/properties"), REQUESTS.get(0));
		// The first saved result belongs to step 7, which has no test data and passes.
		assertEquals("PASS", STEP_RESULTS.get(0).get("status").asText());
		assertEquals(7, STEP_RESULTS.get(0).get("testRunStepId").asInt());
		assertEquals("GET " + tre + "nextStep/web-testRunComplete", REQUESTS.get(REQUESTS.size() - 1));
		// Four polls: one for each queued command, and none of them answered with Wait.
		assertEquals(4, REQUESTS.stream().filter(r -> r.endsWith("/nextStep/web")).count(),
				REQUESTS.stream().collect(Collectors.joining("\n")));
	}

	@Test
	void stepFailedByAValidationStaysFailedWhenScreenshotsAreCaptured() {
		// The CHECKPOINTPERFORMANCE validation of step 8 was posted to the agent for comparison.
		assertTrue(REQUESTS.contains("POST " + tre + "agentValidation"));
		assertEquals(8, STEP_RESULTS.get(1).get("testRunStepId").asInt());
		// The step stays FAIL even though its plan sets doNotFailTestCase and captureScreenshot.
		assertEquals("FAIL", STEP_RESULTS.get(1).get("status").asText());
	}
}
