/*
 * Stand-in for the agent's server (the server that commands agents; it is not part of this
 * project and not rebuilt). A plain HTTP server on loopback for running the agent here:
 *
 *   java stubs/StubServer.java <port> <commands-folder> <record-folder>
 *
 * The agent's agent.serverUrl points at http://127.0.0.1:<port>/ . The stand-in answers the
 * calls the agent's code makes: POST authenticate gives a token; getNext/{agentId} hands out, in
 * file-name order, the commands (one AgentCommand JSON per *.json file) of <commands-folder>,
 * getNextAdminCommand/{agentId} those of <commands-folder>/admin, then both give empty replies (a
 * TestRunStarted is held back, with empty replies, until 3 s after the previous run's agentCompleted, a
 * TestcaseExecution until the previous step's result came or its run ended);
 * update/agent, agentStarted and the reads the agent parses get a minimal well-formed reply;
 * getCustomFiles answers <commands-folder>/files/customFiles.json (the run's custom and browser
 * config files) when present, tre/files/{id}/remoteFile the file <commands-folder>/files/{id},
 * getLatestVariableMap an empty reply (no values newer than the step's own), nextNumericValue the
 * next number of that reference data (1, 2, ... per path); every other call gets "success". Every
 * request is recorded as it came: method, path and body to stdout, and the body to
 * <record-folder>/<seq>-<METHOD>-<path with / as _>.txt. Nothing the
 * agent reports is invented here. JDK only (com.sun.net.httpserver), no build step.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

	static final Deque<File> mainCommands = new ArrayDeque<>();
	static final Deque<File> adminCommands = new ArrayDeque<>();
	static final AtomicInteger seq = new AtomicInteger();
	static final AtomicInteger runsStarted = new AtomicInteger();
	static final AtomicInteger runsCompleted = new AtomicInteger();
	static volatile long lastCompleted;
	static final AtomicInteger stepsHandedOut = new AtomicInteger();
	static final AtomicInteger stepResults = new AtomicInteger();
	static File recordDir;
	static File commandsDir;
	static final java.util.Map<String, Integer> counters = new java.util.concurrent.ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: java stubs/StubServer.java <port> <commands-folder> <record-folder>");
			System.exit(2);
		}
		commandsDir = new File(args[1]);
		mainCommands.addAll(jsonFiles(new File(args[1])));
		adminCommands.addAll(jsonFiles(new File(args[1], "admin")));
		recordDir = new File(args[2]);
		recordDir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", StubServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Stand-in server listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ ("
				+ mainCommands.size() + " commands, " + adminCommands.size() + " admin commands)");
	}

	static java.util.List<File> jsonFiles(File dir) {
		File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
		if (files == null) {
			return java.util.List.of();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		record(method, path, exchange.getRequestHeaders().getFirst("Content-Type"), body);

		String reply;
		if (path.endsWith("/authenticate")) {
			reply = "{\"JWT_TOKEN\":\"stand-in-token\"}";
		} else if (path.contains("/update/agent/")) {
			reply = "{\"VERSION\":\"1.0.0\"}";
		} else if (path.contains("/agentStarted/")) {
			reply = "{\"frameworkVersion\":{\"web\":[\"1.0.0\"]}}";
		} else if (path.contains("/getNext/")) {
			reply = next(mainCommands);
		} else if (path.contains("/getNextAdminCommand/")) {
			reply = next(adminCommands);
		} else if (path.contains("/getLatestVariableMap/")) {
			reply = "";
		} else if (path.contains("/getCustomFiles/")) {
			File file = new File(commandsDir, "files/customFiles.json");
			reply = file.isFile() ? Files.readString(file.toPath()) : "{\"customFiles\":[],\"scriptFiles\":[],\"configFiles\":[]}";
		} else if (path.matches(".*/tre/files/\\d+/remoteFile")) {
			reply = Files.readString(new File(commandsDir, "files/" + path.replaceAll(".*/files/(\\d+)/remoteFile", "$1")).toPath());
		} else if (path.contains("/agentCompleted/")) {
			lastCompleted = System.currentTimeMillis();
			runsCompleted.incrementAndGet();
			stepResults.set(stepsHandedOut.get());
			reply = "success";
		} else if (path.contains("/tre/saveTestStepResult/")) {
			if (!new String(body, StandardCharsets.UTF_8).contains("\"status\":\"RUNNING\"")) {
				stepResults.incrementAndGet();
			}
			reply = "success";
		} else if (path.contains("/nextNumericValue/")) {
			reply = String.valueOf(counters.merge(path, 1, Integer::sum));
		} else if (path.contains("/getProjectIds/") || path.contains("/saveTestStepResultValidations")
				|| path.endsWith("/projectVersions")) {
			reply = "[]";
		} else {
			reply = "success";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.equals("success") ? "text/plain" : "application/json");
		exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	static String next(Deque<File> queue) throws IOException {
		String command;
		synchronized (queue) {
			File file = queue.peek();
			if (file == null) {
				return "";
			}
			command = Files.readString(file.toPath());
			// Like a server and its user, the next test run goes out only once the agent reported the last
			// one completed, and not at once.
			if (command.contains("\"TestRunStarted\"") && (runsStarted.get() > runsCompleted.get()
					|| System.currentTimeMillis() - lastCompleted < 3000)) {
				return "";
			}
			// Like a server, the next step goes out only once the last step's result came or its run ended (an
			// aborted run's steps get none).
			boolean step = command.contains("\"TestcaseExecution\"");
			if (step && stepsHandedOut.get() > stepResults.get()) {
				return "";
			}
			if (step) {
				stepsHandedOut.incrementAndGet();
			}
			if (command.contains("\"TestRunStarted\"")) {
				runsStarted.incrementAndGet();
				stepResults.set(stepsHandedOut.get());
			}
			queue.poll();
			System.out.println(">>> handing out " + file.getName());
		}
		return command;
	}

	static void record(String method, String path, String contentType, byte[] body) throws IOException {
		boolean text = contentType == null || !contentType.startsWith("multipart/");
		System.out.println("<<< " + method + " " + path + " "
				+ (text ? new String(body, StandardCharsets.UTF_8) : "<" + contentType + ", " + body.length + " bytes>"));
		String name = String.format("%04d-%s-%s.txt", seq.incrementAndGet(), method, path.replaceAll("^/+", "").replaceAll("[^A-Za-z0-9.-]", "_"));
		Files.write(new File(recordDir, name).toPath(), body);
	}
}
