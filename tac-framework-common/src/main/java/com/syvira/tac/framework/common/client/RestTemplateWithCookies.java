/*
 * Extends RestTemplate to keep a cookie list per instance: doExecute wraps each response extractor
 * so that Set-Cookie headers are stored before the body is read, and callers use mergeCookies to
 * copy the list into an outgoing Cookie header. Cookies are matched by name only, without domain
 * or path. The list is guarded by the instance lock, so concurrent requests through one template
 * share it.
 */
package com.syvira.tac.framework.common.client;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * To maintain the cookies for the queries.
 */
@Component
public class RestTemplateWithCookies extends RestTemplate {
	/**
	 * getCoookies returns this live list itself, so callers holding it see later updates.
	 */
	private final List<HttpCookie> cookies = new ArrayList<>();

	/**
	 * True for the no-argument constructor; false stops storing cookies, but mergeCookies still
	 * sends whatever the list holds.
	 */
	private boolean allowCookies = true;


	public RestTemplateWithCookies() {
		super();
	}

	public RestTemplateWithCookies(boolean allowCookies, ClientHttpRequestFactory requestFactory) {
		super(requestFactory);
		this.allowCookies = allowCookies;
	}

	public synchronized List<HttpCookie> getCoookies(){
		return cookies;
	}

	public synchronized void resetCoookies(){
		cookies.clear();
	}
	/**
	 * One Set-Cookie value may parse to several cookies. For each, any stored cookie with the same
	 * name (case-sensitive) is removed before the new one is appended, so the list keeps at most
	 * one entry per name, with the newest last.
	 */
	private synchronized void processHeaders(HttpHeaders headers){
		List<String> cooks = headers.get("Set-Cookie");
		if(cooks!=null && (!cooks.isEmpty())){
			cooks.stream()
			.map((c)->HttpCookie.parse(c))
			.forEachOrdered((cook)->{cook.forEach((a)->{
				HttpCookie cookieExists = cookies.stream().filter((x)->a.getName().equals(x.getName())).findAny().orElse(null);
				if(cookieExists!=null){
					cookies.remove(cookieExists);
				}
				cookies.add(a);
			});
			});
		}
	}


	/**
	 * Only the first Cookie value is read, and all Cookie values are replaced by the merged one.
	 * Each pair in that value must contain '=', because its value part is read. Example: header
	 * "a=1" and stored a=9, b=2 give "a=1;b=2;".
	 */
	public synchronized void mergeCookies(HttpHeaders httpHeaders) {

		String existingCookies = null;
		StringBuilder sb = new StringBuilder();
		Map<String,String> skipCookiesMap = null;

		if(httpHeaders!=null) {
			existingCookies = (String) httpHeaders.getFirst("Cookie");

			if(existingCookies!=null) {
				skipCookiesMap = new HashMap<>();
				String [] cookiesList = existingCookies.split(";");
				for(String cookie: cookiesList) {
					String[] kv = cookie.split("=");
					skipCookiesMap.put(kv[0].trim().toLowerCase(), kv[1]);
				}
				sb.append(existingCookies);
				if(!existingCookies.endsWith(";")) {
					sb.append(";");
				}
			}
		}
		if(cookies!=null) {

			for(HttpCookie cookie:cookies) {
				// cookies already present in the request headers take precedence
				if(skipCookiesMap==null || !skipCookiesMap.containsKey(cookie.getName().trim().toLowerCase())) {
					sb.append(cookie.getName()).append("=").append(cookie.getValue()).append(";");
				}
			}
		}
		if(sb.length()>0 && httpHeaders!=null) {
			httpHeaders.remove("Cookie");
			httpHeaders.add("Cookie", sb.toString());
		}
	}

	/**
	 * RestTemplate routes its exchanges through doExecute, so wrapping here records cookies for
	 * every method. Storing happens inside the extractor, after RestTemplate's error handling, so
	 * responses that error handling rejects do not update the list.
	 */
	@Override
	protected <T> T doExecute(URI url, HttpMethod method,
			RequestCallback requestCallback,
			ResponseExtractor<T> responseExtractor) throws RestClientException {
		getCoookies();

		return super.doExecute(url, method, requestCallback, new ResponseExtractor<T>(){

			@Override
			public T extractData(ClientHttpResponse chr) throws IOException {
				if(allowCookies) {
					processHeaders(chr.getHeaders());
				}
				return responseExtractor.extractData(chr);
			}

		});
	}

}
