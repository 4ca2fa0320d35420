package com.syvira.tac.agent;

import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.connector.Connector;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PostConfiguration {

	@Value("${server.port:0}")
	private int serverPort;

	@Value("${server.localport:0}")
	private int httpPort;

	@Bean
	public TomcatServletWebServerFactory servletContainer() {
		TomcatServletWebServerFactory factory = new TomcatServletWebServerFactory();
		Connector[] connectors = createAdditionalConnectors();
		// `createAdditionalConnectors` returns null when `server.port` is 0 or negative, leaving
		// only the default connector.
		if (connectors != null && connectors.length > 0) {
			factory.addAdditionalTomcatConnectors(connectors);
		}
		return factory;
	}

	private Connector[] createAdditionalConnectors() {
		if (serverPort > 0) {
			if (httpPort <= 0) {
				// Default for HTTP
				httpPort = serverPort + 1;
			}

			String[] ports = new String[] { httpPort + "" }; // Convert port to a String
			List<Connector> connectors = new ArrayList<>();

			for (String port : ports) {
				Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
				connector.setScheme("http");
				connector.setPort(Integer.valueOf(port)); // Convert back to int
				connector.setSecure(false);
				// Binding to loopback keeps this connector unreachable from other hosts.
				connector.setProperty("address", "127.0.0.1");
				connectors.add(connector);
				System.out.println("Binding additionally to 127.0.0.1:" + port);
			}
			return connectors.toArray(new Connector[0]);
		}
		return null;
	}
}
