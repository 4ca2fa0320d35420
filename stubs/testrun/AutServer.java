/*
 * Stand-in for the web application a test run drives (the application under test is an outside
 * host, not part of this project): it serves the pages of stubs/testrun/aut on loopback so that
 * the framework's Chromium can open them.
 *
 *   java stubs/testrun/AutServer.java <port> <aut-folder>
 *
 * GET /<name> answers the file <aut-folder>/<name> (index.html for "/"), GET /download/<name> the
 * same file as an attachment, so that the browser downloads it. JDK only, no build step.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AutServer {

	static File root;

	public static void main(String[] args) throws IOException {
		root = new File(args[1]).getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", AutServer::handle);
		server.start();
		System.out.println("Application stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ (" + root + ")");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean download = path.startsWith("/download/");
		String name = download ? path.substring("/download/".length()) : path.substring(1);
		File file = new File(root, name.isEmpty() ? "index.html" : name).getCanonicalFile();
		if (!file.isFile() || !file.getParentFile().equals(root)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String type = name.endsWith(".html") || name.isEmpty() ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
		exchange.getResponseHeaders().set("Content-Type", download ? "application/octet-stream" : type);
		if (download) {
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
