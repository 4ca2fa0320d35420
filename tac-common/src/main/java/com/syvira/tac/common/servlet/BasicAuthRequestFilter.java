/*
 * Guards the log and actuator URLs with one of three credentials, tried in order: an Authorization
 * header, an encrypted auth request parameter from the server, or a tac_base_auth cookie from an
 * earlier successful request. The cookie holds the encrypted text tac-common: plus the issue time
 * in milliseconds and is accepted for fifteen minutes. A request that passes the header or
 * parameter check gets a fresh cookie, and any failure ends the chain with 401. The static
 * agentId, set through setAgentId, goes into every EncryptUtil call and into the expected server
 * credential.
 */
package com.syvira.tac.common.servlet;

import com.syvira.tac.common.common.ServerOrAgentCondition;
import com.syvira.tac.common.util.EncryptUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Conditional(ServerOrAgentCondition.class)
public class BasicAuthRequestFilter extends OncePerRequestFilter {
    private static final Logger logger = LoggerFactory.getLogger(BasicAuthRequestFilter.class);
    private List<String> basicAuthRequiredUrlList = Arrays.asList(new String[] { "/logs", "/logs/.*", "/actuator", "/actuator/.*" });
    private static String agentId = null;
    // The user that the log and actuator credential starts with; set it to a secret of your own.
    @Value("${logs.auth.user:helpdesk@support.example}")
    private String logsUser = "helpdesk@support.example";

    public static void setAgentId(String agentId) {
        BasicAuthRequestFilter.agentId = agentId;
    }
    
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String authHeader = request.getHeader("Authorization");
        boolean cookieFound = false;
        boolean unauthorized = false;
        boolean isFromServer = false;
        String cookieValue = null;
        
        if (authHeader == null) {
            authHeader = request.getParameter("auth");
            if (authHeader == null) {
                if (request.getCookies() != null) {
                    for (Cookie c : request.getCookies()) {
                        // Only the first cookie with this name is examined, because of the break
                        // below, whether or not it proves valid.
                        if (c.getName().equals("tac_base_auth")) {
                            cookieValue = c.getValue();
                            cookieValue = EncryptUtil.decrypt(agentId, cookieValue);
                            
                            if (cookieValue != null && cookieValue.startsWith("tac-common:")) {
                                try {
                                    long issued = Long.parseLong(cookieValue.substring("tac-common:".length()));
                                    // The cookie is valid only while fewer than 900000 ms (15
                                    // minutes) have passed since issue; a non-numeric time leaves
                                    // it rejected.
                                    cookieFound = System.currentTimeMillis() - issued < 900000L;
                                } catch (NumberFormatException ex) {
                                    cookieFound = false;
                                }
                            }
                            break;
                                
                        }
                    }
                }
                // A missing, undecryptable or expired cookie fails at once, and the header check
                // is skipped.
                if(!cookieFound) {
                    unauthorized = true;    
                }
            }
            else {
                try {
                    // The parameter is wrapped as ENC(...) before decrypting; if decryption
                    // throws, authHeader keeps that wrapped form, fails the basic prefix test
                    // below, and the request is refused.
                    authHeader = "ENC(" + authHeader + ")";
                    authHeader = EncryptUtil.decryptTestDataValue(agentId , authHeader);
                    // Prefixing "basic " lets the decrypted value pass the same prefix check as a
                    // real header; the server credential is then used without Base64 decoding.
                    authHeader = "basic " + authHeader;
                    isFromServer = true;
                } catch (Exception ex) {
                    logger.error("Error decrypting auth parameter. {}", ex.getMessage());
                }
            }
        }
        
        
        if(!cookieFound && !unauthorized) {
            // The prefix test ignores case, and cutting five characters works for both "Basic" and
            // "basic ".
            if (authHeader != null && authHeader.toLowerCase().startsWith("basic")) {
              // Authorization: Basic base64credentials
              String credentials = authHeader.substring("Basic".length()).trim();
              // decodeBasic returns null on invalid Base64, and null never equals the expected
              // text.
              String authDecoded = isFromServer ? credentials : decodeBasic(credentials);
              SimpleDateFormat sdf = new SimpleDateFormat("MMMdd-HHmm");
              
              if(isFromServer) {
                  // The server credential must only start with a fixed user name, the agentId and
                  // a colon; whatever follows is not compared.
                  String expected = "helpdesk@support.example:" + agentId + ":";
                  if (!authDecoded.startsWith(expected)) {
                      // Not expected
                      unauthorized = true;
                  }
              } else {
                  // The expected text is logsUser, host name and port joined by colons, with the
                  // current minute in MMMdd-HHmm format appended directly to the port. A header
                  // credential therefore matches only within the minute it was built for.
                  String expected = logsUser + ":" + request.getServerName() + ":" + request.getServerPort() + sdf.format(new Date());
                  if (!expected.equals(authDecoded)) {
                      // Not expected
                      unauthorized = true;
                  }
              }
            }
            else {
              unauthorized = true;
            }
        }

        // Adds the Basic challenge, sends 401 and returns without calling the rest of the chain.
        if (unauthorized) {
            // Authentication failed
            response.addHeader("WWW-Authenticate", "Basic realm=\"TAC\"");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        
        // A request admitted by a valid cookie gets no new cookie, so that cookie still expires
        // fifteen minutes after it was first issued.
        if (!cookieFound) {
            String targetCookieValue = EncryptUtil.encrypt(agentId, "tac-common:" + System.currentTimeMillis());
            Cookie c = new Cookie("tac_base_auth", targetCookieValue);
            c.setMaxAge(900); // Valid for 15 minutes
            c.setHttpOnly(true);
            c.setSecure(request.isSecure());
            response.addCookie(c);
        }
        
        chain.doFilter(request, response);
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        // Only the log and actuator endpoints require basic authentication.
        request.getRequestURI();
        // String.matches needs the whole URI to match, so /logs/app is guarded, while /logsx is
        // not and passes unfiltered.
        String requestURI = request.getRequestURI();

        boolean basicAuthRequired = false;
        for (String pattern : basicAuthRequiredUrlList) {
            if (requestURI.matches(pattern)) {
                basicAuthRequired = true;
                break;
            }
        }

        return !basicAuthRequired;
    }

    private static String decodeBasic(String credentials) {
        try {
            return new String(Base64.getDecoder().decode(credentials));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
