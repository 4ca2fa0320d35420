/*
 * Wraps a Spring ResponseEntity together with the raw payload, elapsed time and the request's
 * method, URL and headers, and exposes response details through getters that tolerate a null
 * entity. Each derived getter checks the wrapped entity first and returns a fallback when it is
 * absent, so callers can read a missing response without their own null checks, though the
 * fallback differs from getter to getter.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResponseEntity {
    private String payload;
    private ResponseEntity<String> responseEntity;
    private long timeTaken = 0;
    private String httpMethod;
    private String url;
    private Map<String, List<String>> requestHeaders;

    /**
     * The only constructor; httpMethod, url and requestHeaders stay null until their setters are
     * called.
     */
    public ApiResponseEntity(String payload, ResponseEntity<String> responseEntity, long timeTaken ) {
        setPayload(payload);
        setResponseEntity(responseEntity);
        setTimeTaken(timeTaken);
    }

    public ResponseEntity<String> getResponseEntity() {
        return responseEntity;
    }

    public void setResponseEntity(ResponseEntity<String> responseEntity) {
        this.responseEntity = responseEntity;
    }

    public long getTimeTaken() {
        return timeTaken;
    }

    public void setTimeTaken(long timeTaken) {
        this.timeTaken = timeTaken;
    }

    /**
     * Returns a new, empty HttpHeaders when no entity is wrapped, so callers can query headers
     * without a null check.
     */
    public HttpHeaders getHeaders() {
        return responseEntity == null ? new HttpHeaders() : responseEntity.getHeaders();
    }

    /**
     * Falls back to an empty string without an entity, but passes through a null body from an
     * entity that has none.
     */
    public String getBody() {
        return responseEntity == null ? "" : responseEntity.getBody();
    }

    /**
     * Unlike the other accessors this returns null, not a default, when no entity is wrapped.
     */
    public HttpStatus getStatusCode() {
        return responseEntity == null ? null : responseEntity.getStatusCode();
    }

    public String getStatusCodeName() {
        if (responseEntity != null && responseEntity.getStatusCode() != null)  {
            return responseEntity.getStatusCode().name();
        }
        return null;
    }

    public int getStatusCodeValue() {
        // Gives 0 without an entity, a value no real HTTP status uses.
        return responseEntity == null ? 0 : responseEntity.getStatusCodeValue();
    }

    public String getContentType() {
        if (responseEntity != null && responseEntity.getHeaders() != null && responseEntity.getHeaders().getContentType() != null)  {
            return  responseEntity.getHeaders().getContentType().toString();
        }
        return "";
    }

    /**
     * Spring reports -1 when the Content-Length header is absent; 0 comes back only when there is
     * no entity.
     */
    public long getContentLength() {
        if (responseEntity != null && responseEntity.getHeaders() != null)  {
            return  responseEntity.getHeaders().getContentLength();
        }
        return 0;
    }

    /**
     * Returns the first value of the named header, null if the entity lacks that header, and an
     * empty string when there is no entity.
     */
    public String getHeader(String headerName) {
        if (responseEntity != null && responseEntity.getHeaders() != null)  {
            return  responseEntity.getHeaders().getFirst(headerName);
        }
        return "";
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, List<String>> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, List<String>> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }
}
