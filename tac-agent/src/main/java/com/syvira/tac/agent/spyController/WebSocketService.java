package com.syvira.tac.agent.spyController;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.attributemap.CustomFieldAttribute;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Pushes the spy's results as JSON text to every client connected at
 * ws://host:port/agent/v1/agents/{agentId}/spy/ws: the found elements of a scan as an array, a
 * reconcile result as an object.
 */
@Component
@EnableWebSocket
public class WebSocketService extends TextWebSocketHandler implements WebSocketConfigurer {

	private static final Logger logger = LoggerFactory.getLogger(WebSocketService.class);

	private final Set<WebSocketSession> sessions = new CopyOnWriteArraySet<>();

	// Browsers may connect only from the server's pages.
	@Value("${agent.serverUrl:}")
	private String serverUrl;

	@Override
	public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
		registry.addHandler(this, "/agent/v1/agents/*/spy/ws").setAllowedOrigins(serverUrl);
	}

	@Override
	public void afterConnectionEstablished(WebSocketSession session) {
		sessions.add(session);
	}

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
		sessions.remove(session);
	}

	public void sendSpyElements(List<CustomFieldAttribute> spyElements) {
		send(spyElements);
	}

	public void sendReconcileResult(Map<String, Object> reconcileResult) {
		send(reconcileResult);
	}

	// A session must not be written by two threads at once; the scan and reconcile loops both send.
	private synchronized void send(Object payload) {
		String json;
		try {
			json = new ObjectMapper().writeValueAsString(payload);
		} catch (IOException e) {
			logger.error("Spy result could not be written as JSON: ", e);
			return;
		}
		for (WebSocketSession session : sessions) {
			try {
				session.sendMessage(new TextMessage(json));
			} catch (IOException e) {
				logger.error("Error while sending spy result to WebSocket session {}: ", session.getId(), e);
			}
		}
	}
}
