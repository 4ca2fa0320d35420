/*
 * Checks that LoadConfigFile, given agent properties through a mocked agent client, resolves a key
 * first by its framework-prefixed form, then by its fw.common form, then as given, and falls back
 * to the default for a missing key.
 */
package com.syvira.tac.framework.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.syvira.tac.framework.common.client.IAgentClient;
import com.syvira.tac.framework.common.executor.Executor;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class LoadConfigFileTest {

	@Test
	void keyResolvesByFrameworkThenCommonThenAsGiven() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("wdm.disable", "true");
		properties.setProperty("fw.common.timeout", "20");
		properties.setProperty("timeout", "5");
		properties.setProperty("fw.web.capture.log.browser", "false");
		properties.setProperty("capture.log.browser", "true");
		LoadConfigFile config = new LoadConfigFile();
		config.agentClient = mock(IAgentClient.class);
		config.executor = mock(Executor.class);
		when(config.agentClient.getAgentProperties()).thenReturn(properties);
		Executor.setFrameworkCode("web", "web");
		config.afterPropertiesSet();

		assertEquals(true, config.getPropertyAsBoolean("wdm.disable", false));
		// Expects 20 from fw.common.timeout, not 5 from the plain timeout key.
		assertEquals(20, config.getPropertyAsIntger("timeout"));
		// Expects the fw.web. entry (false) to win over both the plain entry (true) and the
		// default (true).
		assertEquals(false, config.getPropertyAsBoolean("capture.log.browser", true));
		assertEquals("fallback", config.getPropertyAsString("missing", "fallback"));
	}
}
