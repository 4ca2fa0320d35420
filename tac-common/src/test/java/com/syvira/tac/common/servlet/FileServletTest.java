/*
 * Exercises FileServlet set up on a temp folder holding one file and one subfolder. It covers the
 * listing, serving a file and the 404 for an unknown name. It also covers BasicAuthRequestFilter
 * in front of the servlet, which admits a request by an encrypted cookie or by a Basic credential
 * whose user part must match logsUser. Requests pass through Spring's mock servlet objects, and
 * the filter reaches the servlet through a MockFilterChain.
 */
package com.syvira.tac.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvira.tac.common.util.EncryptUtil;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.util.ReflectionTestUtils;

class FileServletTest {

	@TempDir
	File logs;

	private final FileServlet servlet = new FileServlet();

	/**
	 * Each test gets a fresh temp folder; basePath points the servlet at it, and showFolders set
	 * to true makes the runs folder appear in the listing.
	 */
	@BeforeEach
	void setUp() throws Exception {
		Files.writeString(new File(logs, "agent.log").toPath(), "started\n");
		new File(logs, "runs").mkdir();
		MockServletConfig config = new MockServletConfig("logsServlet");
		config.addInitParameter("basePath", logs.getAbsolutePath());
		config.addInitParameter("showFolders", "true");
		servlet.init(config);
	}

	/**
	 * Builds a GET with servlet path /logs and the given pathInfo; null pathInfo requests the
	 * folder root.
	 */
	private MockHttpServletResponse get(String pathInfo) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/logs" + (pathInfo == null ? "" : pathInfo));
		request.setServletPath("/logs");
		request.setPathInfo(pathInfo);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	@Test
	void listsTheFolderAndServesAFile() throws Exception {
		String listing = get(null).getContentAsString();
		// Links are the servlet path plus the name, and a folder's link text ends with a slash
		// while its href does not.
		assertTrue(listing.contains("<a href=\"/logs/agent.log\">agent.log</a>"), listing);
		assertTrue(listing.contains("<a href=\"/logs/runs\">runs/</a>"), listing);

		MockHttpServletResponse file = get("/agent.log");
		assertEquals(200, file.getStatus());
		assertEquals("started\n", file.getContentAsString());
		// A name that is not in the folder gives 404.
		assertEquals(404, get("/missing.log").getStatus());
	}

	@Test
	void logsNeedTheAgentsAuthCookie() throws Exception {
		// The agent id is set statically and is the key the cookie below is encrypted with.
		BasicAuthRequestFilter.setAgentId("4f1c2a9e-0000-4000-8000-000000000001");
		BasicAuthRequestFilter filter = new BasicAuthRequestFilter();

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/logs");
		request.setServletPath("/logs");
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, new MockFilterChain(servlet));
		// With neither cookie nor Authorization header the filter answers 401.
		assertEquals(401, response.getStatus());

		// The cookie value is "tac-common:" plus the current time in milliseconds, encrypted with
		// the agent id as key.
		request.setCookies(new Cookie("tac_base_auth",
				EncryptUtil.encrypt("4f1c2a9e-0000-4000-8000-000000000001", "tac-common:" + System.currentTimeMillis())));
		response = new MockHttpServletResponse();
		filter.doFilter(request, response, new MockFilterChain(servlet));
		assertEquals(200, response.getStatus());
		// The body is the folder listing, so the request reached the servlet.
		assertTrue(response.getContentAsString().contains("agent.log"));
	}

	@Test
	void logsCredentialStartsWithTheConfiguredUser() throws Exception {
		BasicAuthRequestFilter.setAgentId("4f1c2a9e-0000-4000-8000-000000000001");
		BasicAuthRequestFilter filter = new BasicAuthRequestFilter();
		// The filter is created with new, so logsUser is set by reflection.
		ReflectionTestUtils.setField(filter, "logsUser", "ops-7f3a");
		// The stamp has the form month, day, hour and minute, for example Mar05-1407, and is
		// appended to "localhost:80" in both credentials.
		String minute = new SimpleDateFormat("MMMdd-HHmm").format(new Date());

		// Only the user part differs between the two credentials, so a user other than logsUser is
		// refused with 401.
		assertEquals(401, filterBasic(filter, "helpdesk@support.example:localhost:80" + minute).getStatus());
		assertEquals(200, filterBasic(filter, "ops-7f3a:localhost:80" + minute).getStatus());
	}

	private MockHttpServletResponse filterBasic(BasicAuthRequestFilter filter, String credential) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/logs");
		request.setServletPath("/logs");
		request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credential.getBytes()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, new MockFilterChain(servlet));
		return response;
	}
}
