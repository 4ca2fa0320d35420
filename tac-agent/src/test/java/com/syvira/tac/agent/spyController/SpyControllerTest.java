/*
 * Starts the agent in a temporary folder and drives its object spy over HTTP against a local page
 * in a headless browser. Some results come in the POST reply, read by post, others as WebSocket
 * messages the listener parses into PUSHED. All tests share one browser session and run by their
 * Order values; the frame test switches back to the main window so later ones act on the page
 * again.
 */
package com.syvira.tac.agent.spyController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.condition.EnabledIf;

/**
 * The object spy through its controller, against the agent started in a folder of its own (no
 * server behind it) and Debian's Chromium; the spy's results are read from its WebSocket.
 */
@EnabledIf("chromedriverPresent")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpyControllerTest {

	static final String CHROMEDRIVER = "/usr/bin/chromedriver";
	static final ObjectMapper MAPPER = new ObjectMapper();
	static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Complete WebSocket messages in arrival order; the scan and reconcile tests clear it before
	 * their request.
	 */
	static final BlockingQueue<JsonNode> PUSHED = new LinkedBlockingQueue<>();
	static final String USER = "{'id':1,'name':'User','type':'Text Box','group':[{'groupId':0}],"
			+ "'locators':[[{'type':'XPATH','value':'//input[@id=\\\"user\\\"]'}]]}";
	/**
	 * Pairs the label Blue, the option the page has selected, with the default value B that fetch
	 * expects.
	 */
	static final String COLOR = "{'id':2,'name':'Color','type':'DROPDOWN','group':[{'groupId':0}],"
			+ "'transactionAttrDefaultValue':[{'defaultLabel':'Blue','defaultValue':'B'}],"
			+ "'locators':[[{'type':'ID','value':'color'}]]}";
	/**
	 * The input exists only inside the iframe, so it is found only after switching into the frame.
	 */
	static final String INNER = "{'id':3,'name':'Inner','type':'TEXTBOX','group':[{'groupId':0}],"
			+ "'locators':[[{'type':'ID','value':'inner'}]]}";

	static Process agent;
	static String base;

	static boolean chromedriverPresent() {
		return new File(CHROMEDRIVER).canExecute();
	}

	@BeforeAll
	static void startAgentAndOpenSpy() throws Exception {
		Path dir = Files.createTempDirectory("spy-agent");
		Files.createDirectories(dir.resolve("web/drivers"));
		// A symbolic link puts the system driver at web/drivers/chromedriver in the agent's
		// folder.
		Files.createSymbolicLink(dir.resolve("web/drivers/chromedriver"), Paths.get(CHROMEDRIVER));
		Files.createDirectories(dir.resolve("spy-web config"));
		Files.writeString(dir.resolve("spy-web config/web_CHROME_config.json"),
				"{\"arguments\":[\"--headless=new\",\"--no-sandbox\"]}");
		String agentId = UUID.randomUUID().toString();
		int port = freePort();
		// A free port nothing listens on, used as the server URL and as the Origin the socket is
		// opened with.
		String server = "http://127.0.0.1:" + freePort();
		Files.writeString(dir.resolve("agent.properties"), "agent.serverUrl=" + server
				+ "/\nagent.agentId=" + agentId + "\nagent.tenantId=1\nwdm.disable=true\n");
		// A text box with a value, a select with its second option selected, a button no attribute
		// describes, and an iframe holding one text box.
		Files.writeString(dir.resolve("page.html"), "<html><body><input id='user' type='text' value='alice'>"
				+ "<select id='color'><option>Red</option><option selected>Blue</option></select>"
				+ "<button id='go' type='button'>Go</button><iframe srcdoc=\"<input id='inner' type='text'>\"></iframe>"
				+ "</body></html>");

		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// --server.port sets the agent's port, since agent.properties leaves it out.
		agent = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				classPath, "com.syvira.tac.agent.AgentApplication", "--dev", "--server.port=" + port)
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("agent.out").toFile())
				.start();
		base = "http://127.0.0.1:" + port + "/agent/v1/agents/" + agentId + "/spy";
		waitForPort(port, dir);

		// Connected as the server's page would be.
		HTTP.newWebSocketBuilder().header("Origin", server).buildAsync(URI.create(base.replace("http", "ws") + "/ws"), new WebSocket.Listener() {
			// Gathers one message's fragments until last is true, then parses and queues it and
			// starts a new buffer; request(1) asks for the next call, without which none arrives.
			StringBuilder text = new StringBuilder();

			public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
				text.append(data);
				if (last) {
					PUSHED.add(read(text.toString()));
					text = new StringBuilder();
				}
				ws.request(1);
				return null;
			}
		}).get(30, TimeUnit.SECONDS);

		String url = dir.resolve("page.html").toUri().toString();
		assertEquals(200, send("/openBrowser?browser=CHROME&url=" + url, "").statusCode());
	}

	@AfterAll
	static void stopAgent() {
		if (agent != null) {
			// The driver and browser the agent started are listed as its descendants while it
			// still runs, then stopped before the agent itself.
			agent.descendants().forEach(ProcessHandle::destroy);
			agent.destroy();
		}
	}

	@Test
	@Order(1)
	void highlightFindsBothSavedAttributes() throws Exception {
		JsonNode result = post("/highlight", "[" + USER + "," + COLOR + "]");
		assertEquals(2, result.size());
		assertTrue(result.get(0).get("isFound").asBoolean() && result.get(1).get("isFound").asBoolean());
	}

	@Test
	@Order(2)
	void highlightLocatorCountsItsMatchesAfterClearingEarlierHighlights() throws Exception {
		assertEquals(2, post("/highlightLocator?option=count", "[{'type':'XPATH','value':'//option'}]")
				.get("instanceCount").asInt());
		// Matches the highlight container and spy element boxes; finding none shows the count call
		// cleared the earlier highlights first.
		String boxes = "//*[@id=\\\"ktac__highlight__container\\\" or starts-with(@id,\\\"tac__spy__element__\\\")]";
		assertFalse(post("/highlightLocator?option=count", "[{'type':'XPATH','value':'" + boxes + "'}]")
				.get("isFound").asBoolean());
	}

	@Test
	@Order(3)
	void fetchReadsTextBoxAsTextAndDropdownAsDefaultValue() throws Exception {
		JsonNode result = post("/fetch", "[" + USER + "," + COLOR + "]");
		assertEquals("alice", result.get(0).get("applicationData").asText());
		assertEquals("B", result.get(1).get("applicationData").get("defaultValue").asText());
	}

	@Test
	@Order(4)
	void feedEntersTestData() throws Exception {
		JsonNode fed = post("/feed", "[" + USER.replace("'id':1,", "'id':1,'testDataValue':'bob',") + "]");
		assertTrue(fed.get(0).get("dataFeedPerformed").asBoolean(), fed.toString());
		// Only the end is checked, so this holds whether or not the box kept its earlier text.
		assertTrue(post("/fetch", "[" + USER + "]").get(0).get("applicationData").asText().endsWith("bob"));
	}

	@Test
	@Order(5)
	void scanPushesFoundElementsOverTheWebSocket() throws Exception {
		PUSHED.clear();
		post("/scan", "{'spyAttributes':[" + USER + "," + COLOR + "]}");
		// Waits up to 30 seconds for the first message and appends the rest of the queue;
		// String.valueOf turns a timeout's null into text.
		String pushed = String.valueOf(PUSHED.poll(30, TimeUnit.SECONDS)) + PUSHED;
		assertTrue(pushed.contains("\"name\":\"User\"") && pushed.contains("newAttribute"), pushed);
	}

	@Test
	@Order(6)
	void reconcilePushesItsResultUntilStopped() throws Exception {
		PUSHED.clear();
		// The reconcile call does not return until stopped, so it runs on another thread while
		// this one waits for the first push.
		CompletableFuture<HttpResponse<String>> running = CompletableFuture.supplyAsync(() -> send("/reconcile",
				"{'reconcileElementsOptions':{'spyAttributes':[" + USER + "]},'spyElement':[]}"));
		JsonNode result = PUSHED.poll(30, TimeUnit.SECONDS);
		post("/reconcile/stop", "");
		assertEquals(200, running.get(30, TimeUnit.SECONDS).statusCode());
		assertTrue(result != null && result.has("added") && result.has("existing") && result.has("removed"),
				String.valueOf(result));
	}

	@Test
	@Order(7)
	void continueOffersTheFrameAndSwitchEntersIt() throws Exception {
		// CONTINUE lists the main window and one entry for the page's single iframe.
		JsonNode options = post("/manualInput", "{'manualInputOption':'CONTINUE'}");
		assertEquals("[\"Main Window\",\"Frame #1\"]", options.get("frameSelectionOptions").toString());
		assertTrue(post("/switch", "{'selectedFrameOrBrowser':'Frame #1'}").asBoolean());
		assertTrue(post("/highlight", "[" + INNER + "]").get(0).get("isFound").asBoolean());
		assertTrue(post("/switch", "{'selectedFrameOrBrowser':'Main Window'}").asBoolean());
	}

	@Test
	@Order(8)
	void retryCyclesThroughTheWindows() throws Exception {
		// RETRY answers with the index of the window to show next; from 1 it gives 2.
		assertEquals(2, post("/manualInput", "{'manualInputOption':'RETRY','windowHandleIndex':1}")
				.get("windowHandleIndex").asInt());
		// Past the last window it wraps to the first, so the next one is the second.
		assertEquals(2, post("/manualInput", "{'manualInputOption':'RETRY','windowHandleIndex':2}")
				.get("windowHandleIndex").asInt());
	}

	@Test
	@Order(9)
	void pagesOfOtherOriginsCannotOpenTheResultsSocket() {
		CompletableFuture<WebSocket> other = HTTP.newWebSocketBuilder().header("Origin", "http://pages.example")
				.buildAsync(URI.create(base.replace("http", "ws") + "/ws"), new WebSocket.Listener() {
				});
		// The agent refuses the handshake for this origin, so the future fails and get throws
		// ExecutionException.
		assertThrows(ExecutionException.class, () -> other.get(30, TimeUnit.SECONDS));
	}

	static JsonNode post(String path, String json) throws Exception {
		HttpResponse<String> response = send(path, json);
		assertEquals(200, response.statusCode(), response.body());
		return read(response.body());
	}

	static HttpResponse<String> send(String path, String json) {
		try {
			// Every apostrophe becomes a double quote, so test values cannot contain an
			// apostrophe.
			return HTTP.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(json.replace('\'', '"'))).build(),
					HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static JsonNode read(String json) {
		try {
			// An empty reply body is read as JSON null instead of failing to parse.
			return MAPPER.readTree(json.isEmpty() ? "null" : json);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void waitForPort(int port, Path dir) throws Exception {
		// Up to 240 tries half a second apart, about two minutes; each refusal first checks the
		// agent is alive, so a crash fails at once.
		for (int i = 0; i < 240; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception notYet) {
				assertTrue(agent.isAlive(), "agent stopped, see " + dir.resolve("agent.out"));
				Thread.sleep(500);
			}
		}
		throw new IllegalStateException("agent did not open port " + port);
	}
}
