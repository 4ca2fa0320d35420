/*
 * Maps each GET path onto the folder fixed at init. A file is streamed with its context MIME type,
 * the root folder is always listed, deeper folders are listed only when showFolders is on, and
 * anything else gets 404. Listing links are built from the request's context and servlet path so
 * they point back at this servlet.
 */
package com.syvira.tac.common.servlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriUtils;

/**
 * Serves the files under the folder named by the init parameter basePath: a folder path answers
 * with an HTML list of its files (and of its sub-folders when showFolders is "true"), a file path
 * with the file itself.
 */
public class FileServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private File basePath;
	private boolean showFolders;

	@Override
	public void init() {
		// A missing basePath parameter gives null, and new File(null) throws NullPointerException,
		// so init fails.
		basePath = new File(getInitParameter("basePath"));
		// Only "true" in any case turns folders on; null or other text gives false.
		showFolders = Boolean.parseBoolean(getInitParameter("showFolders"));
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A request to the servlet root has no path info; the empty path resolves to basePath
		// itself.
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		File file = new File(basePath, path);
		if (file.isFile()) {
			String contentType = getServletContext().getMimeType(file.getName());
			response.setContentType(contentType == null ? "text/plain" : contentType);
			response.setContentLengthLong(file.length());
			Files.copy(file.toPath(), response.getOutputStream());
		} else if (file.isDirectory() && (path.replace("/", "").isEmpty() || showFolders)) {
			// Reached for the root, e.g. path "" or "/", which reduce to empty once slashes are
			// removed.
			list(request, response, file, path);
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private void list(HttpServletRequest request, HttpServletResponse response, File folder, String path)
			throws IOException {
		String base = request.getContextPath() + request.getServletPath()
				+ UriUtils.encodePath(path.endsWith("/") ? path : path + "/", "UTF-8");
		// listFiles returns null on an I/O error or when not a folder; that lists nothing.
		File[] children = folder.listFiles();
		if (children == null) {
			children = new File[0];
		}
		Arrays.sort(children, Comparator.comparing(File::getName));
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>" + HtmlUtils.htmlEscape(path.isEmpty() ? "/" : path) + "</title></head><body><ul>");
		for (File child : children) {
			if (child.isDirectory() && !showFolders) {
				continue;
			}
			String name = child.getName() + (child.isDirectory() ? "/" : "");
			out.println("<li><a href=\"" + HtmlUtils.htmlEscape(base + UriUtils.encodePathSegment(child.getName(), "UTF-8")) + "\">"
					+ HtmlUtils.htmlEscape(name) + "</a></li>");
		}
		out.println("</ul></body></html>");
	}
}
