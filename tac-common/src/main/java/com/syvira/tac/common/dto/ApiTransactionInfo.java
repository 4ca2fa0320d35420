/*
 * Plain bean describing one API transaction: username, password, authorization and bearer strings,
 * request and response info, resource URL, HTTP method, API type and a version number. When
 * Jackson writes it, fields holding null are left out of the JSON, and unknown keys are ignored
 * when it is read back.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.syvira.tac.common.enums.APIType;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiTransactionInfo {

	private String authorization;
	private String password;
	private ApiRequestInfo request;
	private ApiResponseInfo response;
	private String resourceUrl;
	private String httpMethods;
	private APIType apiType;
	private String username;
	private String bearer;
	/**
	 * A primitive, so the NON_NULL rule never drops it; when unset it is written as 0.
	 */
	private int autVersion;

	public String getAuthorization() {
		return authorization;
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ApiRequestInfo getRequest() {
		return request;
	}

	public void setRequest(ApiRequestInfo request) {
		this.request = request;
	}

	public ApiResponseInfo getResponse() {
		return response;
	}

	public void setResponse(ApiResponseInfo response) {
		this.response = response;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}

	public String getHttpMethods() {
		return httpMethods;
	}

	/**
	 * Sets httpMethods, the field that getHttpMethods returns.
	 */
	public void setHttpMethod(String httpMethods) {
		this.httpMethods = httpMethods;
	}

	public APIType getApiType() {
		return apiType;
	}

	public void setApiType(APIType apiType) {
		this.apiType = apiType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getBearer() {
		return bearer;
	}

	/**
	 * Sets bearer, the field that getBearer returns.
	 */
	public void setBearerToken(String bearer) {
		this.bearer = bearer;
	}

	public int getAutVersion() {
		return autVersion;
	}

	public void setAutVersion(int autVersion) {
		this.autVersion = autVersion;
	}
}
