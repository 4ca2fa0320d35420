/*
 * Sends the agent's HTTP calls to the server and to full URLs through Spring RestTemplate, using
 * Apache HttpClient request factories that are built once and cached. Each GET, POST and download
 * call logs in lazily, resolves a relative path against the configured server URL under a v1
 * prefix, and tries at most twice. It retries only when a 401 answer has cleared the bearer token.
 * The token, the server URL, the agent id and the server-access-error flag are instance state
 * shared by all calls. The flag makes a lost connection log once and abort queued test runs, and
 * the first later success sends a server-down abort. Elapsed time is added to the test run's
 * network total, and a failed request to a path containing /tre/ aborts the current test run.
 */
package com.syvira.tac.agent.util;

import com.syvira.tac.agent.AgentApplication;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.messages.MessageUtils;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.framework.common.util.FrameworkSpringConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpClientErrorException.Unauthorized;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Component
public class RestUtil {

	private static final Logger logger = LoggerFactory.getLogger(RestUtil.class);

	/**
	 * Factory for null or relative URLs, which all go to the configured server. prepare builds it
	 * and refresh drops it.
	 */
	private HttpComponentsClientHttpRequestFactory cachedRequestFactory;

	private final Map<Boolean, HttpComponentsClientHttpRequestFactory> fullUrlRequestFactories = new ConcurrentHashMap<>();

	/**
	 * Server base URL, reread from the configuration whenever prepare builds a new factory. getUrl
	 * and authenticate need it to be non-null.
	 */
	private String serverWebURL = null;

	private String agentId = null;

	/**
	 * Bearer token taken from the authenticate reply. Null means the agent has not logged in yet
	 * or the token was cleared after a 401, so the next call logs in again.
	 */
	private String authToken = null;

	/**
	 * Set on the first connection failure so that later failures are not logged again and do not
	 * abort the queue again. The next successful call clears it.
	 */
	private boolean serverAccessErrorLogged = false;
	/**
	 * Held while authenticate runs its own POST, so postData does not re-enter authenticate and
	 * skips the 401 retry for that call.
	 */
	private boolean isAuthenticationCall = false;

	public boolean wasServerAccessFailed() {
		return this.serverAccessErrorLogged;
	}

	/**
	 * Drops the server URL, the token and every factory, so the next call rereads the
	 * configuration, rebuilds the HTTP client and logs in again. agentId is not cleared here but
	 * is reloaded when the next factory is built.
	 */
	public void refresh() {
		this.serverWebURL = null;
		this.authToken = null;
		this.cachedRequestFactory = null;
		this.fullUrlRequestFactories.clear();
	}

	public boolean isAuthenticated() {
		return (this.authToken != null);
	}

	/**
	 * Returns the request factory for a URL. Null or relative input uses the cached server
	 * factory, and a full URL uses the factory for its scheme. A new factory is built only on a
	 * cache miss, and that build also reloads serverWebURL and agentId from the configuration. Any
	 * failure is logged and rethrown unchecked, so callers get a RuntimeException, never a null
	 * factory.
	 */
	private HttpComponentsClientHttpRequestFactory prepare(String inputUrl) {

		SSLContext sslContext = null;
		boolean cacheable = true;

		if (isFullUrl(inputUrl)) {
			cacheable = false;
		}

		if (cacheable && this.cachedRequestFactory != null) {
			return this.cachedRequestFactory;
		}

		// For a full URL this picks its cache slot: true for https and false for http.
		boolean secureFullUrl = (inputUrl != null) && inputUrl.startsWith("https://");
		HttpComponentsClientHttpRequestFactory fullUrlFactory = cacheable ? null
				: this.fullUrlRequestFactories.get(secureFullUrl);
		if (fullUrlFactory != null) {
			return fullUrlFactory;
		}

		try {

			this.serverWebURL = LoadConfigFile.getInstance().getServerUrl();

			String url = this.serverWebURL;
			// A full URL decides by its own scheme whether TLS is set up, while a relative one
			// uses the server URL's scheme.
			if (!cacheable) {
				url = inputUrl;
			}
			this.agentId = LoadConfigFile.getAgentId();

			HttpClientBuilder httpClientBuilder = HttpClients.custom();

			if (url != null && url.startsWith("https://")) {

				LoadConfigFile agentConfiguration = LoadConfigFile.getInstance();

				String trustStore = (String) agentConfiguration.getPropertyAsString("agent.trust-store");
				String trustPasscode = (String) agentConfiguration.getPropertyAsString("agent.trust-store-password");

				SSLContextBuilder sb = SSLContexts.custom();

				// Without a configured trust store, the platform's default trust material is used.
				if (trustStore != null && !trustStore.isEmpty() && trustPasscode != null && !trustPasscode.isEmpty()) {

					File trustStoreFile = new File(trustStore);

					if (!trustStoreFile.exists()) {
						throw new TACException(MessageUtils.getMessage("CERTIFICATE_OR_PASSWORD_NOT_FOUND"));
					}

					// A password written as ENC(x) is decrypted from x with the framework's string
					// encryptor. Any other value is used as written.
					if (trustPasscode != null && trustPasscode.length() > 0
							&& (trustPasscode.startsWith("ENC(") && trustPasscode.endsWith(")"))) {
						String encString = trustPasscode.substring("ENC(".length(), trustPasscode.length() - 1);
						trustPasscode = FrameworkSpringConfiguration.stringEncryptor().decrypt(encString);
					}
					// Validate server certificates against the configured trust store
					sb = sb.loadTrustMaterial(trustStoreFile, trustPasscode.toCharArray());
				}

				sslContext = sb.build();

				// HttpClient's default verifier checks the host name against the server
				// certificate.
				SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext,
						SSLConnectionSocketFactory.getDefaultHostnameVerifier());

				httpClientBuilder = httpClientBuilder.setSSLSocketFactory(socketFactory);
			}

			// The built client also honours JVM system properties such as proxy settings.
			httpClientBuilder.useSystemProperties();

			// Allows up to 50 pooled connections per route and 50 in total.
			httpClientBuilder.setMaxConnPerRoute(50).setMaxConnTotal(50);

			CloseableHttpClient httpClient = httpClientBuilder.build();

			HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
			factory.setHttpClient(httpClient);

			// Stream request bodies instead of buffering them in memory.
			factory.setBufferRequestBody(false);
			// 10 * 60 * 1000 ms is 600000 ms, so both connecting and reading are limited to ten
			// minutes.
			factory.setConnectTimeout(10 * 60 * 1000);
			factory.setReadTimeout(10 * 60 * 1000);

			if (cacheable) {
				this.cachedRequestFactory = factory;
			} else {
				this.fullUrlRequestFactories.put(secureFullUrl, factory);
			}

			return factory;
		} catch (Exception e) {
			logger.error("Exception in preparation.", e);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * A new RestTemplate is made per call around the cached factory. This call is also what sets
	 * serverWebURL before getUrl is used.
	 */
	private RestTemplate getRestTemplate(String url) {

		HttpComponentsClientHttpRequestFactory factory = prepare(url);
		return new RestTemplate(factory);
	}

	/**
	 * Copies the given headers, or starts empty when they are null, so the input is not modified.
	 * Accept defaults to JSON when it is absent or empty, and Content-Type defaults to JSON when
	 * it is absent. When a token is held, it replaces any Authorization header with a bearer
	 * header.
	 */
	public HttpHeaders getStandardHeaders(HttpHeaders headers) {

		HttpHeaders standardHeaders = new HttpHeaders();

		if (headers != null) {
			headers.forEach((k, v) -> {
				standardHeaders.addAll(k, v);
			});
		}

		if (standardHeaders.getAccept() == null || standardHeaders.getAccept().isEmpty()) {
			standardHeaders.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
		}

		if (standardHeaders.getContentType() == null) {
			standardHeaders.setContentType(MediaType.APPLICATION_JSON);
		}

		if (this.authToken != null) {
			standardHeaders.set("Authorization", "Bearer " + this.authToken);
		}

		return standardHeaders;
	}

	/**
	 * Shared empty map passed as URI variables when a caller gives none. Nothing here writes to
	 * it.
	 */
	private static final Map<String, Object> EMPTY_URI_VARIABLES = new HashMap<String, Object>();

	/**
	 * Returns the body, or null when the GET failed or both attempts ended in a session retry.
	 */
	public <T> T getData(String url, Class<T> returnType) {

		ResponseEntity<T> respEntity = getDataResponseEntity(url, returnType, EMPTY_URI_VARIABLES);
		if (respEntity == null) {
			return null;
		}

		return respEntity.getBody();
	}

	public <T> T getData(String url, Class<T> returnType, Map<String, Object> uriVariables) {

		ResponseEntity<T> respEntity = getDataResponseEntity(url, returnType, uriVariables);
		if (respEntity == null) {
			return null;
		}

		return respEntity.getBody();
	}

	public <T> ResponseEntity<T> getDataResponseEntity(String url, Class<T> returnType) {

		return getDataResponseEntity(url, returnType, EMPTY_URI_VARIABLES);

	}

	/**
	 * Performs a GET with up to two attempts. Each attempt logs in if no token is held, builds the
	 * template and sends the standard headers. A 401 for an expired session clears the token and
	 * starts the second attempt, which logs in again. Every other failure returns null instead of
	 * throwing, and the catch blocks decide whether it counts as a failure for the test run.
	 */
	public <T> ResponseEntity<T> getDataResponseEntity(String url, Class<T> returnType,
			Map<String, Object> uriVariables) {

		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();

		long beginTime = System.currentTimeMillis();

		// Paths containing /tre/ belong to a test run, and the finally block aborts that run when
		// the request fails.
		boolean isTestRunRequest = url.contains("/tre/");

		boolean isRequestFailed = false;

		try {

			for (int i = 2; (i > 0); i--) {

				// Reset on each attempt, so a first attempt that ended in a 401 retry does not
				// count as failed once the second attempt succeeds.
				isRequestFailed = false;

				authenticate();

				RestTemplate restTemplate = getRestTemplate(url);
				HttpEntity<?> reqEntity = new HttpEntity<Object>(getStandardHeaders(null));
				ResponseEntity<T> respEntity = null;

				try {
					respEntity = restTemplate.exchange(getUrl(url), HttpMethod.GET, reqEntity, returnType, uriVariables);

					// The first success after a connection failure logs the recovery and, when an
					// executor exists for this agent, checks for a version upgrade.
					if (this.serverAccessErrorLogged) {
						logger.warn("Successfully connected back to server.");

						// Fetch and update the latest version from the server so that the upgrade
						// happens if necessary.
						AgentExecutor agentExecutor = MasterAgentExecutor
								.getAgentExecutor(LoadConfigFile.getAgentId());
						if (agentExecutor != null) {
							AgentApplication.checkVersionUpgrade(true);
						}
					}

					this.serverAccessErrorLogged = false;

					// Server has come up, send the abort of the test run message to client for
					// cleaning up all
					// the running test cases and get the client ready for the next test run
					if (testRunExecutionData.isSendAbortFlag()) {
						sendServerDownAbortMessage();
					}

					// When the status shows an expired session, the token is now null and the loop
					// tries once more.
					if (retryAuthentication(respEntity)) {
						continue;
					}

					return respEntity;
				} catch (HttpClientErrorException clientExp) {

					logger.error("Http Client error", clientExp);

					isRequestFailed = true;

					if (retryAuthentication(clientExp)) {
						continue;
					}

					// If the abort flag is already set, queued runs were aborted earlier and are
					// not aborted a second time.
					if (!testRunExecutionData.isSendAbortFlag()) {
						abortAllQueueProcess();
					}

					return respEntity;
				} catch (ResourceAccessException connectExp) {
					isRequestFailed = true;
					// Only the first connection failure logs and aborts queued test runs. Repeats
					// stay silent until a call succeeds.
					if (!(this.serverAccessErrorLogged)) {

						logger.error("Server access error", connectExp);
						this.serverAccessErrorLogged = true;
						abortAllQueueProcess();
					}

					return respEntity;

				} catch (Exception e) {
					// A failure whose message contains any of these substrings is neither logged
					// nor counted as failed, so it does not abort a test run. Any other exception,
					// or one without a message, is both logged and counted.
					if (e.getMessage() != null) {
						if (e.getMessage().contains("Error getting next text value") || e.getMessage().contains("reference")
								|| e.getMessage().contains("Unable") || e.getMessage().contains("ReferenceData")) {
							// Suppress these
						} else {
							isRequestFailed = true;
						}
					} else {
						isRequestFailed = true;
					}

					if (isRequestFailed) {
						logger.error("Error in GET request", e);
					}

					return respEntity;
				}
			}

			// Reached only when both attempts ended in a session-expired retry.
			return null;
		} finally {
			// Elapsed time is added even on failure or exception, so the network total covers
			// every attempt.
			testRunExecutionData.addTotalNetworkTime((System.currentTimeMillis() - beginTime));
			// After a failed /tre/ request the current run is aborted and its execution id is
			// reset to 0.
			if (isRequestFailed && isTestRunRequest) {
				abortTestRun();
				TestRunExecutionData.setCurrentTestRunExecutionId(0);
			}
		}
	}

	/**
	 * Streams a response body from any HTTP method into fileToWrite and returns that file,
	 * following the same two-attempt, abort and timing rules as the GET. requestEntityObject is
	 * sent as the body with the standard headers, and null uriVariables become the empty map. Any
	 * failure returns null. Unlike the GET, every other exception counts as failed and is not
	 * logged.
	 */
	public <T> File download(String url, HttpMethod method, Path fileToWrite, Map<String, Object> uriVariables,
			T requestEntityObject) {

		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();

		long beginTime = System.currentTimeMillis();

		boolean isTestRunRequest = url.contains("/tre/");

		boolean isRequestFailed = false;

		try {
			for (int i = 2; (i > 0); i--) {

				isRequestFailed = false;

				authenticate();

				RestTemplate restTemplate = getRestTemplate(url);

				File destinationFilePath = null;

				// A one-element array lets the extractor lambda hand the status back, because a
				// lambda can capture only effectively final locals.
				HttpStatus[] out = new HttpStatus[] { null };

				try {

					RequestCallback requestCallback = restTemplate.httpEntityCallback(
							new HttpEntity<T>(requestEntityObject, (MultiValueMap<String, String>) getStandardHeaders(null)));

					// The extractor runs while the response is open. It creates missing parent
					// directories, deletes any old file and copies the stream to disk, so the body
					// is never held in memory.
					destinationFilePath = restTemplate.execute(getUrl(url), method, requestCallback, (responseExtractor) -> {
						out[0] = responseExtractor.getStatusCode();
						fileToWrite.getParent().toFile().mkdirs();

						File fTo = fileToWrite.toFile();
						if (fTo.exists()) {
							fTo.delete();
						}

						Files.copy(responseExtractor.getBody(), fileToWrite, StandardCopyOption.REPLACE_EXISTING);
						return fTo;
					}, (uriVariables == null) ? EMPTY_URI_VARIABLES : uriVariables);

					if (this.serverAccessErrorLogged) {
						logger.warn("Successfully connected back to server.");
					}

					this.serverAccessErrorLogged = false;

					// Server has come up, send the abort of the test run message to client for
					// cleaning up all
					// the running test cases and get the client ready for the next test run
					if (testRunExecutionData.isSendAbortFlag()) {
						sendServerDownAbortMessage();
					}

					// Only the status captured by the extractor is checked here. When it shows an
					// expired session, the loop tries once more.
					if (retryAuthentication(out[0])) {
						continue;
					}

					return destinationFilePath;
				} catch (HttpClientErrorException clientExp) {
					logger.error("Http Client error", clientExp);

					isRequestFailed = true;

					if (retryAuthentication(clientExp)) {
						continue;
					}
					if (!testRunExecutionData.isSendAbortFlag()) {
						abortAllQueueProcess();
					}

					return destinationFilePath;
				} catch (ResourceAccessException connectExp) {

					isRequestFailed = true;

					if (!(this.serverAccessErrorLogged)) {
						logger.error("Server access error", connectExp);
						this.serverAccessErrorLogged = true;
						abortAllQueueProcess();
					}

					return destinationFilePath;

				} catch (Exception e) {
					isRequestFailed = true;
					return destinationFilePath;
				}
			}

			return null;
		} finally {
			testRunExecutionData.addTotalNetworkTime((System.currentTimeMillis() - beginTime));
			if (isRequestFailed && isTestRunRequest) {
				abortTestRun();
				TestRunExecutionData.setCurrentTestRunExecutionId(0);
			}
		}
	}

	/**
	 * Posts with no URI variables, following the rules of the four-argument form.
	 */
	public <T> T postData(String url, Object reqObj, Class<T> returnType) {
		return postData(url, reqObj, returnType, EMPTY_URI_VARIABLES);
	}

	/**
	 * Posts reqObj and returns the response body, or the ResponseEntity itself when returnType is
	 * ResponseEntity. A null returnType posts with a Void response and returns null. An HttpEntity
	 * argument is sent as given without the standard headers, so it carries no bearer token unless
	 * it set one, while any other object is wrapped with them. Errors fall through to one return
	 * after the catch blocks, so a failed request returns null.
	 */
	public <T> T postData(String urlInput, Object reqObj, Class<T> returnType, Map<String, Object> uriVariables)
			throws HttpClientErrorException {

		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();

		testRunExecutionData.getTestRunExecutionId();

		long beginTime = System.currentTimeMillis();

		boolean isTestRunRequest = urlInput.contains("/tre/");

		boolean isRequestFailed = false;
		try {

			for (int i = 2; (i > 0); i--) {

				isRequestFailed = false;

				authenticate();

				RestTemplate restTemplate = getRestTemplate(urlInput);
				HttpEntity<?> reqEntity = null;
				if (reqObj instanceof HttpEntity) {
					reqEntity = (HttpEntity<?>) reqObj;
				} else {
					reqEntity = new HttpEntity<Object>(reqObj, getStandardHeaders(null));
				}

				ResponseEntity<T> respEntity = null;

				try {

					if (returnType != null) {
						respEntity = restTemplate.exchange(getUrl(urlInput), HttpMethod.POST, reqEntity, returnType,
								uriVariables);
					} else {
						restTemplate.exchange(getUrl(urlInput), HttpMethod.POST, reqEntity, Void.class, uriVariables);
					}

					if (this.serverAccessErrorLogged) {
						logger.warn("Successfully connected back to server.");
					}

					// Server has come up, send the abort of the test run message to client for
					// cleaning up all
					// the running test cases and get the client ready for the next test run
					if (testRunExecutionData.isSendAbortFlag()) {
						sendServerDownAbortMessage();
					}

					this.serverAccessErrorLogged = false;

					// While logging in, the 401 retry is skipped, so authenticate's own POST never
					// loops back into a second login.
					if (isAuthenticationCall) {
						if (respEntity.getStatusCode().isError()) {
							throw new TACException("AGENT_AUTHENTICATION_FAILED", "Failure in Agent Authentication.");
						}
					} else {
						if (retryAuthentication(respEntity)) {
							continue;
						}
					}

				} catch (HttpClientErrorException clientExp) {
					isRequestFailed = true;
					logger.error("Http Client error", clientExp);

					if (retryAuthentication(clientExp)) {
						continue;
					}

					if (!testRunExecutionData.isSendAbortFlag()) {
						abortAllQueueProcess();
					}

				} catch (ResourceAccessException connectExp) {

					isRequestFailed = true;

					if (!(this.serverAccessErrorLogged)) {
						logger.error("Server access error", connectExp);
						this.serverAccessErrorLogged = true;
						abortAllQueueProcess();
					}

					// While logging in, a connection failure is rethrown so authenticate can tell
					// it apart from a rejected login and skip the shutdown.
					if (isAuthenticationCall) {
						throw connectExp;
					}
				} catch (Exception e) {
					isRequestFailed = true;
					logger.error("Error in POST request", e);
				}

				// returnType ResponseEntity.class returns the whole entity, status included.
				// respEntity is null after any caught failure.
				if ((returnType != null) && (returnType.isAssignableFrom(ResponseEntity.class))) {
					return (T) respEntity;
				}

				return (respEntity != null) ? respEntity.getBody() : null;
			}

			// Reached only when both attempts asked for a session retry.
			return null;
		} finally {
			testRunExecutionData.addTotalNetworkTime((System.currentTimeMillis() - beginTime));
			if (isRequestFailed && isTestRunRequest) {
				abortTestRun();
				TestRunExecutionData.setCurrentTestRunExecutionId(0);
			}
		}
	}

	/**
	 * Runs after a client error or a lost connection. When any test run is active, it sets the
	 * send-abort flag and aborts every queued process, and the flag makes the next successful call
	 * report the abort through sendServerDownAbortMessage.
	 */
	private void abortAllQueueProcess() {
		FrameworkQueueDetails frameworkQueueDetails = MasterAgentExecutor
				.getFrameworkQueueDetails(LoadConfigFile.getAgentId());

		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();

		if (frameworkQueueDetails.isAnyTestrunRunning()) {
			testRunExecutionData.setSendAbortFlag(true);
			frameworkQueueDetails.abortAllQueuedProcess();
		}
	}

	/**
	 * Clears the flag before aborting, so each outage sends the server-down abort once. It is
	 * called only after a successful request.
	 */
	private void sendServerDownAbortMessage() {
		FrameworkQueueDetails frameworkQueueDetails = MasterAgentExecutor
				.getFrameworkQueueDetails(LoadConfigFile.getAgentId());

		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		testRunExecutionData.setSendAbortFlag(false);

		frameworkQueueDetails.abortTestRun(true, "Server went down");
	}

	private boolean retryAuthentication(ResponseEntity<?> ret) {

		if (ret != null) {
			return retryAuthentication(ret.getStatusCode());
		}

		return false;
	}

	/**
	 * Counts as session expiry only when the code is 401 and the reason phrase equals
	 * User.Session.Expired. In that case it clears the token so the next attempt logs in again.
	 */
	private boolean retryAuthentication(HttpStatus status) {

		if ((status != null) && (status.value() == 401) && ("User.Session.Expired".equals(status.getReasonPhrase()))) {
			this.authToken = null;
			return true;
		}

		return false;
	}

	/**
	 * An Unauthorized exception with status 401, or one whose message mentions
	 * User.Session.Expired, clears the token and asks for one retry. Other client errors such as
	 * 403 or 404 do not.
	 */
	private boolean retryAuthentication(HttpClientErrorException exp) {
		if (exp instanceof Unauthorized) {
			Unauthorized unAuthorizedEx = (Unauthorized) exp;
			String message = unAuthorizedEx.getMessage();
			HttpStatus statusCode = unAuthorizedEx.getStatusCode();

			if (statusCode == HttpStatus.UNAUTHORIZED) {
				this.authToken = null;
				return true;
			}
			if ((message != null) && (message.contains("User.Session.Expired"))) {
				this.authToken = null;
				return true;
			}
		}

		return false;
	}

	public boolean isFullUrl(String url) {

		return ((url != null) && (url.matches("https?://.*")));
	}

	public String getUrl(String url) {

		if (isFullUrl(url)) {
			return url;
		} else {
			return new StringBuilder(this.serverWebURL)
					.append((this.serverWebURL.endsWith("/")) ? ("") : ("/"))
					.append("v1")
					.append((url.startsWith("/")) ? ("") : ("/"))
					.append(url).toString();
		}
	}

	public void authenticateIfNecessary() {
		authenticate();
	}

	/**
	 * Logs in once per token. It returns at once when a token is held, when a login is already
	 * running, or when the configuration gives no server URL or agent id. The login POSTs its
	 * fields to the server's authenticate path, not under v1, and stores JWT_TOKEN from the reply.
	 * An unreachable server leaves the token null so the next call tries again, while a missing
	 * reply or an Error status shuts the agent down.
	 */
	private void authenticate() {

		if (this.authToken != null) {
			return;
		}

		if (this.isAuthenticationCall) {
			return;
		}

		// Called for its side effect: prepare loads serverWebURL and agentId when it builds a
		// factory.
		getRestTemplate(null);
		if ((this.serverWebURL == null) || (this.agentId == null)) {
			return;
		}

		this.isAuthenticationCall = true;
		try {

			Map<String, Object> params = new HashMap<>();
			params.put("loginId", "agent:" + this.agentId);
			params.put("password", CommonUtility.digestAsHex("" + this.agentId));

			String tenantId = LoadConfigFile.getInstance().getPropertyAsString("agent.tenantId");
			params.put("tenantId", tenantId);

			Calendar cal = Calendar.getInstance();
			// Local offset from UTC in minutes, daylight saving included. For UTC+5:30 without DST
			// this gives (19800000 + 0) / 60000 = 330.
			int timeZoneOffset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000);

			params.put("timezoneOffset", timeZoneOffset);

			HttpEntity<Map<String, Object>> authHttpEntity = new HttpEntity<>(params);

			if (!(this.serverAccessErrorLogged)) {
				logger.info("Authenticating to {}, with Tenant Id {}", this.serverWebURL, tenantId);
			}

			// The authenticate path is a full URL, so getUrl passes it on unchanged and no v1
			// prefix is added.
			String authUrl = this.serverWebURL + ((this.serverWebURL.endsWith("/")) ? ("") : ("/")) + "authenticate";

			Map<String, Object> authResponse = null;
			boolean badResponse = false;
			boolean serverAccessError = false;
			String status = null;
			try {
				// Because isAuthenticationCall is set, postData does not re-enter authenticate.
				// Errors other than a connection failure are caught inside postData and come back
				// as null.
				authResponse = postData(authUrl, authHttpEntity, Map.class);
			} catch (ResourceAccessException connectExp) {
				serverAccessError = true;
				if (!(this.serverAccessErrorLogged)) {

					logger.error("Server access error", connectExp);
					this.serverAccessErrorLogged = true;
				}
			} catch (Exception e) {
				logger.error("Error in authenticating agent.", e);
			}

			if (!serverAccessError) {
				if ((authResponse != null)) {
					this.authToken = (String) authResponse.get("JWT_TOKEN");

					// A reply with no token and a status other than Error leaves the agent logged
					// out without a shutdown, and the next call tries again.
					if (this.authToken == null) {
						status = (String) authResponse.getOrDefault("status", "Error");
					}
				} else {
					badResponse = true;
				}

				if ((badResponse) || ("Error".equals(status))) {
					logger.error("Error authenticating agent against the server. Status={}. Quitting.", status);
					AgentApplication.shutdown(0);
				}
			}
		} finally {
			// Cleared in finally so that a thrown exception does not block later logins.
			this.isAuthenticationCall = false;
		}
	}

	public static boolean isLocalRequest(HttpServletRequest req) {
		String addr = req.getRemoteAddr();

		if (req.getHeader("X-Forwarded-For") != null) {
			addr = req.getHeader("X-Forwarded-For");
		}

		if (("localhost".equals(addr)) || ("127.0.0.1".equals(addr))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Logs the accumulated total and then sets it to zero. The request methods add to this total
	 * in their finally blocks.
	 */
	public void resetNetworkTiming() {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		logger.info("Resetting Network Timing (call to server). Network Timing was: {}",
				testRunExecutionData.getTotalNetworkTime());

		testRunExecutionData.setTotalNetworkTime(0L);
	}

	/**
	 * Milliseconds of request time summed since the last reset.
	 */
	public long getNetworkTiming() {
		TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
		return testRunExecutionData.getTotalNetworkTime();
	}

	/**
	 * Aborts the current test run with the general-exception message and logs the message key
	 * rather than the resolved text.
	 */
	private void abortTestRun() {
		String msgKey = "ABORT_MESSAGE_GENERAL_EXCEPTION";
		FrameworkQueueDetails frameworkQueueDetails = MasterAgentExecutor
				.getFrameworkQueueDetails(LoadConfigFile.getAgentId());

		frameworkQueueDetails.abortTestRun(true, MessageUtils.getMessage(msgKey));
		logger.error("Exception caught in AgentService: {}", msgKey);
	}
}
