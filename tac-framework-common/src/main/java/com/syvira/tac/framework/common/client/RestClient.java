/*
 * Sends HTTP requests to a REST endpoint through Spring RestTemplate instances backed by Apache
 * HttpClient, adding JSON headers, a bearer token and stored cookies. getRestClient hands out one
 * shared instance per protocol, host and port, so a token, certificate config or trust store set
 * on it affects every caller of that origin. A request first looks up a cached RestTemplate; on a
 * miss, prepare builds an HttpClient whose SSL context loads trust and key stores from certConfig
 * or, when certConfig is null, from agent properties. The request methods add their elapsed time
 * to a running total and track whether a connection failure has already been logged. refresh drops
 * the token, the cached factory and the templates so the next call rebuilds them.
 */
package com.syvira.tac.framework.common.client;

import com.syvira.tac.common.dto.ApiResponseEntity;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.AutowireHelperUtil;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.framework.common.dto.CertConfigDTO;
import com.syvira.tac.framework.common.util.FrameworkSpringConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;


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
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Rest Client to communicate through REST API
 */
public class RestClient {
	private static final Logger logger = LoggerFactory.getLogger(RestClient.class);

	/**
	 * Shared by all callers and threads; keys come from getCodeFromURL, so two URLs that differ
	 * only in path map to the same client.
	 */
	private static Map<String,RestClient> cachedClientMap = new ConcurrentHashMap<>();

	/**
	 * Milliseconds spent in the request methods since construction or the last resetNetworkTiming.
	 */
	private long totalNetworkTime=0;

	/**
	 * Empty until isContextInitialized first runs, then holds its answer, so the bean lookup
	 * happens at most once per client.
	 */
	private Optional<Boolean> contextInitialized = Optional.empty();

	private CertConfigDTO certConfig;

	/**
	 * Treats the Spring context as usable if looking up an AgentClient bean does not throw; any
	 * exception records false. prepare configures SSL stores only when this returns true.
	 */
	private boolean isContextInitialized(){

		if(!contextInitialized.isPresent()){
			boolean initialized = false;
			try{
				AutowireHelperUtil.getBeanObj(AgentClient.class);
				initialized = true;
			}catch(Exception e){
				initialized = false;
			}

			contextInitialized = Optional.of(initialized);
		}

		return contextInitialized.get();
	}

	/**
	 * Copies store paths and passwords into the fields that withTrustStore and withKeyStore read,
	 * and a non-null certConfig also stops those methods from replacing them with agent
	 * properties. Passing null keeps the old store fields but turns the agent-property lookup back
	 * on. A factory already cached by prepare keeps its SSL settings until refresh clears it.
	 */
	public void setCertConfig(CertConfigDTO certConfig){
		this.certConfig = certConfig;
		if(certConfig!=null){
			trustStoreFileName = certConfig.getTruststore();
			trustStorePassword = certConfig.getTruststorePassword();
			keyStoreFileName = certConfig.getKeystore();
			keyStorePassword = certConfig.getKeystorePassword();
		}
	}

	/**
	 * Logs the previous total before zeroing it, so the time spent by one batch of calls can be
	 * read from the log.
	 */
	public void resetNetworkTiming(){
		logger.info("Resetting Network Timing. Network Timing was: {}",totalNetworkTime);
		totalNetworkTime=0;
	}

	public long getNetworkTiming(){
		return totalNetworkTime;
	}

	/**
	 * Returns the cached client for the URL's origin, or creates one with cookies enabled on first
	 * use. The first URL seen for an origin becomes that client's base, so a later call with
	 * another path on the same origin gets the client built for the earlier path.
	 */
	public static RestClient getRestClient(String url){
		logger.info("Requesting URL : {}",url);
		String code = getCodeFromURL(url);
		if(cachedClientMap.containsKey(code)){
			return cachedClientMap.get(code);
		}
		RestClient client = new RestClient(url,true);
		cachedClientMap.put(code,client);
		return client;
	}

	private static String getCodeFromURL(String serverWebUrl){
		String code = serverWebUrl;
		try {
			URL url = new URL(serverWebUrl);
			code = url.getProtocol()+"://"+url.getHost()+":"+url.getPort();
		} catch (MalformedURLException e1) {
			// not a parsable URL, the given value is used as the code
		}
		return code;

	}

	/**
	 * Base URL set at construction; getUrl appends relative paths to it, and prepare checks its
	 * scheme to decide on SSL.
	 */
	private String endPointURL = null;
	private String code = null;
	/**
	 * Built by prepare for relative-path requests and reused until refresh; full-URL requests get
	 * a new factory that is not stored here.
	 */
	private HttpComponentsClientHttpRequestFactory cachedRequestFactory;

	/**
	 * Keyed by certConfig's endpoint, or by the empty string when certConfig is null, not by the
	 * request URL.
	 */
	private Map<String,RestTemplate> restTemplateCache = new HashMap<>();

	private String authToken = null;
	/**
	 * Set on the first ResourceAccessException and cleared by the next successful exchange, so a
	 * run of failures is logged once.
	 */
	private boolean endPointAccessErrorLogged = false;
	private boolean allowCookies = false;

	/**
	 * Filled by setTrustStore, setCertConfig or agent properties; after the first load, a password
	 * given as ENC(...) is replaced here by its decrypted form.
	 */
	private String trustStoreFileName = null;
	private String trustStorePassword = null;

	private String keyStoreFileName = null;
	private String keyStorePassword = null;



	/**
	 * Private, so instances are created only through getRestClient and always shared through the
	 * cache.
	 */
	private RestClient(String endPointUrl, boolean allowCookies) {
		this.endPointURL = endPointUrl;
		this.code = getCodeFromURL(endPointUrl);
		this.allowCookies = allowCookies;
	}

	/**
	 * When certConfig is null, withTrustStore replaces these values with agent properties, so they
	 * take effect only together with a certConfig.
	 */
	public void setTrustStore(String fileName,String password){
		this.trustStoreFileName = fileName;
		this.trustStorePassword = password;
	}

	/**
	 * Sent as a Bearer Authorization header by getStandardHeaders, which postData and execute use;
	 * GET requests in getDataResponseEntity do not go through it.
	 */
	public void setAuthToken(String authToken){
		this.authToken = authToken;
	}

	/**
	 * Method to return whether accessing of server/endpoint has failed or not.
	 * This method is useful to log error once and retry attempts may be done without logging further.
	 * @return <b>true</b> if server was not accessible <b>false</b> if server was accessible
	 */
	public boolean wasServerAccessFailed() {
		return this.endPointAccessErrorLogged;
	}

	/**
	 * Any cookies held by the old RestTemplateWithCookies are dropped too, because the next
	 * request builds a new template with an empty cookie list.
	 */
	public void refresh() {
		authToken = null;
		cachedRequestFactory = null;
		restTemplateCache.clear();
	}


	/**
	 * A full http(s) URL gets a new factory on each call and its own scheme decides SSL; a
	 * relative path reuses cachedRequestFactory, or builds one from endPointURL and caches it.
	 */
	private HttpComponentsClientHttpRequestFactory prepare(String url) {
		HttpComponentsClientHttpRequestFactory lRequestFactory=null;
		boolean cache = true;

		if(isFullUrl(url)){
			cache=false;
		}

		if(cache){
			if(cachedRequestFactory!=null){
				lRequestFactory = cachedRequestFactory;
				return lRequestFactory;
			}
		}

		try {

			String endPointURL = this.endPointURL;
			if (!cache) {
				endPointURL = url;
			}

			IAgentClient agentClient = null;
			// Outside a Spring context agentClient stays null, and the builder keeps default SSL
			// plus system properties.
			if(isContextInitialized()){
			 agentClient = AutowireHelperUtil.getBeanObj(AgentClient.class);
			 if (agentClient == null || agentClient.getAgentProperties() == null) {
					throw new TACException("Agent Properties is not available");
				}
			}

			HttpClientBuilder clientbuilder = HttpClients.custom();

			// Up to 50 connections in total and 50 to a single route, so one host can take the
			// whole pool.
			clientbuilder.setMaxConnTotal(50);
			clientbuilder.setMaxConnPerRoute(50);

			// Custom SSL is built only for https endpoints when an agent is available. Trust
			// material is added before key material, and either step can leave the builder
			// unchanged when its store name or password is missing.
			if(agentClient != null && (endPointURL!=null && endPointURL.startsWith("https://"))){
				SSLContextBuilder sslContextBuilder = SSLContexts.custom();

				sslContextBuilder = withTrustStore(agentClient, sslContextBuilder);

				sslContextBuilder = withKeyStore(agentClient, sslContextBuilder);

				SSLContext sslcontext = sslContextBuilder.build();

				// Hostname verification stays on with the library's default verifier.
				SSLConnectionSocketFactory sslConSocFactory = new SSLConnectionSocketFactory(sslcontext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
				clientbuilder = clientbuilder.setSSLSocketFactory(sslConSocFactory);

			}

			// Lets JVM system properties, such as proxy settings, fill in what the builder was not
			// given explicitly.
			clientbuilder.useSystemProperties();

			CloseableHttpClient httpclient = clientbuilder.build();

			lRequestFactory = new HttpComponentsClientHttpRequestFactory();
			lRequestFactory.setHttpClient(httpclient);
			// Streams the request body instead of buffering it in memory.
			lRequestFactory.setBufferRequestBody(false);
			// Zero means no limit for connect or read, so a stalled server blocks the calling
			// thread with no timeout.
			lRequestFactory.setConnectTimeout(0);
			lRequestFactory.setReadTimeout(0);
			if(cache) {
				cachedRequestFactory = lRequestFactory;
			}
			return lRequestFactory;
		} catch (Exception e){
			e.printStackTrace();
			logger.error("Exception in preparation.",e);
			// Unchecked exceptions, including TACException, are rethrown unchanged; checked ones
			// from loading stores are wrapped in RuntimeException.
			if(e instanceof RuntimeException) {
				throw ((RuntimeException)e);
			}

			throw new RuntimeException(e);
		}
	}

	/**
	 * When certConfig is null, path and password are read again from agent properties on each
	 * call. Both must be non-empty for loading; a path that does not exist raises TACException;
	 * otherwise the builder is returned unchanged, with default trust material.
	 */
	private SSLContextBuilder withTrustStore(IAgentClient agentClient,SSLContextBuilder sslContextBuilder)
			throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {

		if(certConfig==null) {
			logger.info("Cert Config is null. So obtaining from Agent properties");
			trustStoreFileName=agentClient.getAgentProperties().getProperty("agent.trust-store");
			trustStorePassword=agentClient.getAgentProperties().getProperty("agent.trust-store-password");
		}


		if(trustStoreFileName!=null && !trustStoreFileName.isEmpty() && trustStorePassword!=null && !trustStorePassword.isEmpty()) {
			File certFile = new File(trustStoreFileName);
			if(!certFile.exists()) {
				throw new TACException("CERTIFICATE_OR_PASSWORD_NOT_FOUND");
			}
			logger.info("Trust store file is loaded from : {}",certFile);

			// The decrypted value is written back to the field, so later builds do not see the
			// ENC(...) form again.
			trustStorePassword = getKeyManagementPassword(trustStorePassword);
			sslContextBuilder=sslContextBuilder.loadTrustMaterial(certFile,trustStorePassword.toCharArray());
		} else {
			logger.info("Trust store name or password is null or empty. So default trust material is used");
		}
		return sslContextBuilder;
	}

	/**
	 * Same rules as withTrustStore, but the store is opened through getKeyStore, and the same
	 * password unlocks both the store and its private keys.
	 */
	private SSLContextBuilder withKeyStore(IAgentClient agentClient, SSLContextBuilder sslContextBuilder)
			throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
		if(certConfig==null) {
			logger.info("Cert Config is null. So obtaining from Agent properties");
			keyStoreFileName=agentClient.getAgentProperties().getProperty("agent.key-store");
			keyStorePassword=agentClient.getAgentProperties().getProperty("agent.key-store-password");
		}

		if(keyStoreFileName!=null && !keyStoreFileName.isEmpty() && keyStorePassword!=null && !keyStorePassword.isEmpty()) {
			File certFile = new File(keyStoreFileName);
			if(!certFile.exists()) {
				throw new TACException("CERTIFICATE_OR_PASSWORD_NOT_FOUND");
			}
			keyStorePassword = getKeyManagementPassword(keyStorePassword);
			logger.info("Key store file is loaded from : {}",certFile);

			char [] password = keyStorePassword.toCharArray();

			sslContextBuilder=sslContextBuilder.loadKeyMaterial(getKeyStore(certFile,password), password);
		}else {
			// Defaulting the builder
			logger.info("Key store info is null, returning defaulting ssl context");
		}

		return sslContextBuilder;

	}

	/**
	 * The keystore type comes from certConfig when set, otherwise the platform default type is used.
	 */
	private KeyStore getKeyStore(File file,char [] password) throws IOException,KeyStoreException, NoSuchAlgorithmException, CertificateException{

		KeyStore keyStore  = KeyStore.getInstance(certConfig == null ? KeyStore.getDefaultType() : certConfig.getKeystoreType());

		// The stream is closed even when load throws, for example on a wrong password.
		try(InputStream in = new FileInputStream(file)){
			keyStore.load(in,password);
		}

		return keyStore;

	}
	
	/**
	 * A value such as ENC(abc) is cut to abc and passed to the shared string encryptor; any other
	 * value, including one without the closing parenthesis, is returned unchanged.
	 */
	private String getKeyManagementPassword(String storePassword) {
		// For handling ENC() in password
		if(storePassword.length() > 0 && storePassword.startsWith("ENC(") && storePassword.endsWith(")")) {
			storePassword = storePassword.substring("ENC(".length(), storePassword.length() -1);
			storePassword = FrameworkSpringConfiguration.stringEncryptor().decrypt(storePassword);
		}
		return storePassword;
	}


	/**
	 * The cache is checked first, so url matters only on a miss, where it decides which factory
	 * prepare builds; the new template is then reused for later requests with other URLs under the
	 * same key. Templates built here are always RestTemplateWithCookies.
	 */
	private RestTemplate getRestTemplate(String url){
		RestTemplate restTemplate = getRestTemplate();
		if(restTemplate==null){

			HttpComponentsClientHttpRequestFactory localRequestFactory = this.prepare(url);
			RestTemplate rt = null;

			rt = new RestTemplateWithCookies(allowCookies, localRequestFactory);

			restTemplate = addRestTemplateToCache(rt);
		}
		return restTemplate;
	}

	private  RestTemplate getRestTemplate(){

		// Key rule shared with addRestTemplateToCache: the certConfig endpoint, or the empty
		// string when there is no certConfig.
		String url =  certConfig== null ? "" : certConfig.getEndpoint();
		return restTemplateCache.get(url);
	}

	private  RestTemplate addRestTemplateToCache(RestTemplate restTemplate){

		String url =  certConfig== null ? "" : certConfig.getEndpoint();

		restTemplateCache.put(url, restTemplate);

		return restTemplate;
	}

	/**
	 * Copies the caller's headers into a new object so the input is not modified, sets Accept and
	 * Content-Type to JSON only when they are absent, and replaces Authorization whenever a token
	 * is held.
	 */
	private HttpHeaders getStandardHeaders(HttpHeaders inputHeaders){
		HttpHeaders headers = new HttpHeaders();
		if(inputHeaders!=null) {
			inputHeaders.forEach((k,v)->{
				headers.addAll(k,v);
			});
		}

		if(headers.getAccept()==null || headers.getAccept().isEmpty()) {
			headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
		}
		if(headers.getContentType()==null) {
			headers.setContentType(MediaType.APPLICATION_JSON);
		}

		if(authToken!=null) {
			headers.set(HttpHeaders.AUTHORIZATION, "Bearer "+authToken);
		}
		return headers;
	}

	/**
	 * Shared and never written here; with it, a {name} placeholder in the URL gets no value.
	 */
	private final static Map<String, Object> EMPTY_URI_VARIABLES = new HashMap<>();

	public <T> T getData(String url,Class<T> responseType){
		final ResponseEntity<T> response = getDataResponseEntity(url, responseType,EMPTY_URI_VARIABLES);
		if(response==null) {
			return null;
		}
		return response.getBody();
	}

	public <T> T getData(String url,Class<T> responseType, Map<String, Object> uriVariables){
		final ResponseEntity<T> response = getDataResponseEntity(url, responseType, uriVariables);
		if(response==null) {
			return null;
		}
		return response.getBody();
	}

	public <T> ResponseEntity<T> getDataResponseEntity(String url,Class<T> responseType){
		return getDataResponseEntity(url, responseType, EMPTY_URI_VARIABLES);
	}

	/**
	 * GET that sends only cookie headers, with no JSON defaults and no Authorization. Client
	 * errors (4xx) are logged every time and wrapped in TACException; other exceptions from the
	 * exchange propagate unwrapped.
	 */
	public <T> ResponseEntity<T> getDataResponseEntity(String url,Class<T> responseType, Map<String, Object> uriVariables){
		long startTime = System.currentTimeMillis();
		try {
			RestTemplate rt = getRestTemplate(url);

			ResponseEntity<T> ret = null;
			try{

				HttpHeaders headers = new HttpHeaders();


				// Always true for templates from getRestTemplate, so stored cookies go into the
				// Cookie header before the exchange.
				if(rt instanceof RestTemplateWithCookies) {
					((RestTemplateWithCookies)rt).mergeCookies(headers);
				}

				HttpEntity<String> requestEntity = new HttpEntity<String>(null, headers);
				ret = rt.exchange(getUrl(url), HttpMethod.GET, requestEntity, responseType, uriVariables);
				endPointAccessErrorLogged=false;
			}catch (ResourceAccessException e) {
				if(!endPointAccessErrorLogged) {
					logger.error("Server access error", e);
					endPointAccessErrorLogged = true;
				}
				throw new TACException(e);
			}catch(HttpClientErrorException e) {
				logger.error("Http Client error", e);
				throw new TACException(e);
			}
			return ret;
		}finally {

			// Added in finally, so failed calls and the template setup on the first call also
			// count toward the total.
			totalNetworkTime+=System.currentTimeMillis()-startTime;
		}
	}

	public <T> T postData(String url,Object requestData,Class<T> responseType){
		return postData(url, requestData, responseType, EMPTY_URI_VARIABLES);
	}

	/**
	 * Because templates built here always keep cookies, the branch depends in practice on
	 * requestData: an HttpEntity has its headers and body unpacked, and any other object becomes
	 * the body with standard headers only. Unlike GET, client errors (4xx) are not caught here.
	 */
	public <T> T postData(String url,Object requestData,Class<T> responseType, Map<String, Object> uriVariables){
		long startTime = System.currentTimeMillis();
		try {
			RestTemplate rt = getRestTemplate(url);

			HttpEntity<?> entity = null;
			ResponseEntity<T> ret = null;
			try{
				HttpHeaders headers = new HttpHeaders();
				if(rt instanceof RestTemplateWithCookies && requestData instanceof HttpEntity) {

					// Standard headers are applied first, and mergeCookies then adds stored
					// cookies after any Cookie value the caller set.
					headers.addAll(getStandardHeaders(((HttpEntity<?>)requestData).getHeaders()));
					((RestTemplateWithCookies)rt).mergeCookies(headers);
					entity = new HttpEntity<Object>(((HttpEntity<?>)requestData).getBody(), headers);
				}else {
					entity = new HttpEntity<Object>(requestData, getStandardHeaders(null));
				}

				ret = rt.exchange(getUrl(url), HttpMethod.POST, entity, responseType, uriVariables);
				endPointAccessErrorLogged=false;
			}catch (ResourceAccessException e) {
				if(!endPointAccessErrorLogged) {
					logger.error("Server access error", e);
					endPointAccessErrorLogged = true;
				}
				throw new TACException(e);
			}
			// True for ResponseEntity, HttpEntity or Object, so postData(url, data, Object.class)
			// returns the whole ResponseEntity and not its body.
			if(responseType.isAssignableFrom(ResponseEntity.class)) {
				return (T)ret;
			}
			if(ret==null) return null;

			return ret.getBody();
		}finally {
			totalNetworkTime+=System.currentTimeMillis()-startTime;
		}
	}

	/**
	 * Sends any method and always reads the body as a String, wrapping the request body text, the
	 * response and the elapsed milliseconds into ApiResponseEntity. The template is fetched before
	 * timing starts, so here, unlike GET and POST, its setup is not counted in totalNetworkTime.
	 */
	public ApiResponseEntity execute(String url,HttpMethod method,HttpEntity requestData) {
		RestTemplate rt = getRestTemplate(url);

		long startTime = System.currentTimeMillis();
		try {

			Map<String, Object> uriVariables = EMPTY_URI_VARIABLES;

			ResponseEntity<String> ret = null;
			long start=System.currentTimeMillis();
			long end=System.currentTimeMillis();
			try{
				HttpHeaders headers = new HttpHeaders();
				// requestData must not be null, because its body is read on every path below.
				if(rt instanceof RestTemplateWithCookies) {
					headers.addAll(requestData.getHeaders());
					((RestTemplateWithCookies)rt).mergeCookies(headers);
				}
				// Cookies are merged before the standard headers are applied, so Accept and
				// Content-Type defaults never overwrite caller values.
				HttpEntity<?> entity = new HttpEntity<>(requestData.getBody(), getStandardHeaders(headers));
				ret = rt.exchange(getUrl(url), method, entity, String.class, uriVariables);
				endPointAccessErrorLogged=false;
			}catch (ResourceAccessException e) {
				e.printStackTrace();
				if(!endPointAccessErrorLogged) {
					logger.error("URL access error", e);
					endPointAccessErrorLogged = true;
				}
			}finally {
				// Set in finally, so the reported duration also covers an exchange that fails.
				end=System.currentTimeMillis();
			}

			return new ApiResponseEntity(CommonUtility.getAsString(requestData.getBody()), ret, end-start);
		}finally {
			totalNetworkTime+=System.currentTimeMillis()-startTime;
		}
	}

	private boolean isFullUrl(String url){
		return (url!=null && url.matches("https?://.*"));
	}


	/**
	 * A full http(s) URL is used as given; anything else is appended to endPointURL with slash
	 * separators.
	 */
	private String getUrl(String url) {
		if(isFullUrl(url)){
			return url;
		}
		return new StringBuilder(endPointURL).append((endPointURL.endsWith("/")?"":"/")).append((url.startsWith("/")?"":"/")).append(url).toString();
	}

	/**
	 * Builds a pooled HttpClient with default SSL settings, the same way prepare does when no
	 * stores are given, then prints the status and body of one GET.
	 */
	public static void main(String[]args) throws Exception{

		HttpComponentsClientHttpRequestFactory lRequestFactory=null;

		HttpClientBuilder clientbuilder = HttpClients.custom();

		clientbuilder.setMaxConnTotal(50);
		clientbuilder.setMaxConnPerRoute(50);

		SSLContextBuilder sslContextBuilder = SSLContexts.custom();

		SSLContext sslcontext = sslContextBuilder.build();

		SSLConnectionSocketFactory sslConSocFactory = new SSLConnectionSocketFactory(sslcontext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		clientbuilder = clientbuilder.setSSLSocketFactory(sslConSocFactory);

		clientbuilder.useSystemProperties();

		CloseableHttpClient httpclient = clientbuilder.build();

		lRequestFactory = new HttpComponentsClientHttpRequestFactory();
		lRequestFactory.setHttpClient(httpclient);
		lRequestFactory.setBufferRequestBody(false);
		lRequestFactory.setConnectTimeout(0);
		lRequestFactory.setReadTimeout(0);

		RestTemplate rt = new RestTemplate(lRequestFactory);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<String> entity = new HttpEntity<String>(null, headers);

		ResponseEntity<String> ret = rt.exchange("https://covid19-api.com/country?name=India&format=json", HttpMethod.GET, entity, String.class);

		System.out.println(ret.getStatusCode());
		System.out.println(ret.getBody());

	}

}
