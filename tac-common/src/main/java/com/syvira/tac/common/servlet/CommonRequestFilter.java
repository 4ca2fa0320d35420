/*
 * Records a text description of each request in a thread-local while the filter chain runs.
 * Exceptions thrown further down the chain become HTTP errors instead of propagating.
 */
package com.syvira.tac.common.servlet;

import com.syvira.tac.common.common.ServerCondition;
import com.syvira.tac.common.exception.NoAccessException;
import com.syvira.tac.common.util.JsonUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Conditional(ServerCondition.class)
public class CommonRequestFilter extends OncePerRequestFilter {
    private static final Logger logger = LoggerFactory.getLogger(CommonRequestFilter.class);

    /**
     * The value is per thread, so concurrent requests never see each other's info;
     * getCurrentRequestInfo returns null outside this filter's chain.
     */
    private static ThreadLocal<String> tlCurrentRequest = new ThreadLocal<>();

    public static String getCurrentRequestInfo() {
        return tlCurrentRequest.get();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        String requestInfo = Thread.currentThread().toString() + " >> " + request.getRequestURI() + " >> ";
        // The parameter map is appended as JSON when formatting succeeds; on failure the thread
        // name and URI alone are kept.
        try {
            requestInfo = requestInfo + " >> " + JsonUtil.format(request.getParameterMap());
        } catch (Exception ignore) {
            // Request parameters are optional in the request info.
        }
        tlCurrentRequest.set(requestInfo);
        try {
            chain.doFilter(request, response);
        } catch (NoAccessException nae) {
            // Send access denied as the error text.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, nae.getMessage());
            return;
        } catch (Throwable t) {
            String logAt = ("" + System.nanoTime());
            logger.error("Error processing the request - logId: {}.", logAt, t);
            // Journal the error with a unique Id and send that to the client.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage() + ". Refer to logId: " + logAt);
            return;
        } finally {
            // Cleared in finally, even after the early returns above, so a pooled thread never
            // carries stale info into its next request.
            tlCurrentRequest.set(null);
        }
    }
}
