/*
 * Checks the agent end to end. start launches the stub server and the agent as separate processes
 * in a temporary folder, and writes agent.properties with three free ports and the JSON commands
 * to hand out. The agent authenticates, polls its queues, runs the commands and posts results,
 * which end up as files under records. Each test waits in recorded for a file-name fragment, so a
 * check holds once the agent has got that far, in whatever order the tests run.
 */
package com.syvira.tac.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent started as its main class (--dev) in a JVM and working folder of its own, against the
 * stand-in server (stubs/StubServer.java) whose command folder holds the commands below; the
 * checks read what the stand-in recorded.
 */
class AgentAgainstStandInTest {

	/**
	 * A fresh random id per run, so neither record names nor the properties checks can match an
	 * earlier run.
	 */
	static final String AGENT_ID = UUID.randomUUID().toString();
	static Path work, records;
	static Process standIn, agent;
	/**
	 * serverPort is the stub's, agentPort the agent's server.port and frameworkPort its
	 * server.localport; all three come from freePort.
	 */
	static int serverPort, agentPort, frameworkPort;

	@BeforeAll
	static void start() throws Exception {
		work = Files.createTempDirectory("agent-run");
		Path commands = work.resolve("commands");
		// Creating commands/admin also creates commands; records is not created here, so recorded
		// treats a missing folder as nothing recorded yet.
		Files.createDirectories(commands.resolve("admin"));
		records = work.resolve("records");
		Path files = Files.createDirectories(work.resolve("files"));
		// The file starts with a byte order mark, which the preview check requires to be gone from
		// the returned text.
		Files.writeString(files.resolve("notes.txt"), "\uFEFFfirst line\nsecond line\n");
		serverPort = freePort();
		agentPort = freePort();
		frameworkPort = freePort();
		String props = "agent.serverUrl=http://127.0.0.1:" + serverPort + "/\nagent.agentId=" + AGENT_ID
				+ "\nagent.tenantId=tenant-1\nserver.port=" + agentPort + "\nserver.localport=" + frameworkPort + "\n";
		Files.writeString(work.resolve("agent.properties"), props);
		// The update repeats every written key with the same value and adds agent.note, so the
		// agent keeps its stub and ports and the file check can look for agent.note.
		String updated = "{\"agent.serverUrl\":\"http://127.0.0.1:" + serverPort + "/\",\"agent.agentId\":\"" + AGENT_ID
				+ "\",\"agent.tenantId\":\"tenant-1\",\"server.port\":\"" + agentPort + "\",\"server.localport\":\"" + frameworkPort
				+ "\",\"agent.note\":\"updated\"}";
		// Where a command carries a correlationId, it reappears in the recorded result's name,
		// such as c-list_reflection_result.
		Files.writeString(commands.resolve("1.json"), "{\"msg\":\"FileBrowseList\",\"correlationId\":\"c-list\",\"data\":{\"path\":\"" + files + "\"}}");
		Files.writeString(commands.resolve("2.json"), "{\"msg\":\"FileBrowsePreview\",\"correlationId\":\"c-preview\",\"data\":{\"path\":\"" + files.resolve("notes.txt") + "\",\"lines\":5}}");
		Files.writeString(commands.resolve("3.json"), "{\"msg\":\"UpdateAgentProperites\",\"data\":" + updated + "}");
		Files.writeString(commands.resolve("4.json"), "{\"msg\":\"UnregisterAgent\"}");
		Files.writeString(commands.resolve("admin/1.json"), "{\"msg\":\"GetAgentProperties\",\"correlationId\":\"c-props\"}");

		String java = ProcessHandle.current().info().command().orElse("java");
		// Runs StubServer.java as a single-file source program; the relative path resolves against
		// the test's working directory.
		standIn = new ProcessBuilder(java, new File("../stubs/StubServer.java").getAbsolutePath(), "" + serverPort,
				commands.toString(), records.toString()).redirectErrorStream(true)
				.redirectOutput(work.resolve("stand-in.out").toFile()).start();
		// The agent works in the work folder so it reads the agent.properties written there, the
		// name ConfigFiles.AGENT_CONFIG_FILE holds.
		agent = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), AgentApplication.class.getName(), "--dev")
				.directory(work.toFile()).redirectErrorStream(true).redirectOutput(work.resolve("agent.out").toFile()).start();
	}

	@AfterAll
	static void stop() throws Exception {
		for (Process p : new Process[] { agent, standIn }) {
			if (p != null) {
				p.destroy();
				p.waitFor();
			}
		}
	}

	@Test
	void authenticatesAnnouncesAndPollsBothQueues() throws Exception {
		assertTrue(recorded("POST-authenticate").contains("agent:" + AGENT_ID));
		// These calls only wait, failing after the timeout if the request never came; the names
		// join the HTTP method to the path written with underscores.
		recorded("POST-v1_agentStarted_" + AGENT_ID);
		recorded("GET-v1_getNext_" + AGENT_ID);
		recorded("GET-v1_getNextAdminCommand_" + AGENT_ID);
	}

	@Test
	void fileBrowseCommandsComeBackAsResults() throws Exception {
		assertTrue(recorded("c-list_reflection_result").contains("notes.txt"));
		String preview = recorded("c-preview_reflection_result");
		// The preview itself is the failure message, so a failing run shows what came back.
		assertTrue(preview.contains("first line") && !preview.contains("\uFEFF"), preview);
	}

	@Test
	void agentPropertiesAreSentAndUpdated() throws Exception {
		assertTrue(recorded("getAgentProperties_" + AGENT_ID + "_c-props").contains("tenant-1"));
		// The acknowledgement is a JSON string, so its quotes are dropped before comparing.
		assertEquals("UPDATED_SUCCESSFULLY", recorded("ackUpdateAgentProperties_" + AGENT_ID).replace("\"", ""));
		assertTrue(Files.readString(work.resolve("agent.properties")).contains("agent.note"));
	}

	@Test
	void unregisterRemovesTheAgentIdAndConfirms() throws Exception {
		assertTrue(recorded("unregisterConfirmation_" + AGENT_ID).contains("\"unregistered\":true"));
		assertFalse(Files.readString(work.resolve("agent.properties")).contains(AGENT_ID));
	}

	@Test
	void logsAreListedBehindBasicAuth() throws Exception {
		// Waits until the last command, unregister, is confirmed before calling the agent
		// directly.
		recorded("unregisterConfirmation_");
		assertEquals(401, get(agentPort, "/logs", null).getResponseCode());
		// The Basic user is a fixed prefix, then the loopback host, the agent port and the current
		// time as MMMdd-HHmm, sent Base64 encoded.
		String user = "helpdesk@support.example:127.0.0.1:" + agentPort + new SimpleDateFormat("MMMdd-HHmm").format(new Date());
		HttpURLConnection logs = get(agentPort, "/logs", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, logs.getResponseCode());
		assertTrue(new String(logs.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("agent-"));
	}

	@Test
	void runEndpointsAnswerBrowsersOnlyOnTheServersPages() throws Exception {
		// The following unauthenticated /logs call only waits, through get's retries, until the
		// agent listens again; its answer is ignored.
		recorded("unregisterConfirmation_");
		get(agentPort, "/logs", null);
		String variables = "http://127.0.0.1:" + agentPort + "/agent/v1/agents/" + AGENT_ID + "/tre/1/getVariableDetails";
		String server = "http://127.0.0.1:" + serverPort;
		assertEquals(403, fromOrigin(variables, "http://pages.example").statusCode());
		// The server's own origin is echoed back; orElse(null) makes a missing header fail the
		// comparison instead of throwing.
		assertEquals(server, fromOrigin(variables, server).headers().firstValue("Access-Control-Allow-Origin").orElse(null));
	}

	static HttpResponse<String> fromOrigin(String url, String origin) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Origin", origin).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void frameworkPropertiesAreServedOnTheLoopbackPort() throws Exception {
		recorded("unregisterConfirmation_");
		HttpURLConnection properties = get(frameworkPort, "/agent/v1/agents/" + AGENT_ID + "/framework/web/properties", null);
		assertTrue(new String(properties.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("fw.web.$executeCommand$"));
	}

	/** Waits up to three minutes for a recorded request whose file name contains the text. */
	static String recorded(String nameContains) throws Exception {
		// listFiles gives null while records does not exist yet; sorting picks the lexically first
		// match, so repeated calls with the same fragment agree.
		for (int i = 0; i < 360; i++) {
			File[] found = records.toFile().listFiles((d, n) -> n.contains(nameContains));
			Optional<File> first = found == null ? Optional.empty() : java.util.Arrays.stream(found).sorted().findFirst();
			if (first.isPresent()) {
				return Files.readString(first.get().toPath());
			}
			Thread.sleep(500);
		}
		throw new AssertionError("Nothing recorded for " + nameContains + "; see " + work);
	}

	/** A GET to the agent, retried while it is not listening (it reloads after updates). */
	static HttpURLConnection get(int port, String path, String authorization) throws Exception {
		// Only ConnectException is retried; when i reaches 121 it is rethrown, after about 60
		// seconds of 500 ms pauses.
		for (int i = 0;; i++) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
			if (authorization != null) {
				c.setRequestProperty("Authorization", authorization);
			}
			try {
				// getResponseCode sends the request and returns statuses such as 401 instead of
				// throwing.
				c.getResponseCode();
				return c;
			} catch (ConnectException e) {
				if (i > 120) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
