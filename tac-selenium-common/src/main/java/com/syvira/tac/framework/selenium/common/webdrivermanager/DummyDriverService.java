package com.syvira.tac.framework.selenium.common.webdrivermanager;

import com.syvira.tac.common.exception.TACException;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import org.openqa.selenium.remote.service.DriverService;

/**
 * Stands for the driver service of a remote WebDriver, which runs no local process:
 * BrowserControls only removes it when the browser is closed.
 */
public class DummyDriverService extends DriverService {

	private static DummyDriverService instance;

	private DummyDriverService() throws IOException {
		super(null, 0, Duration.ZERO, Collections.emptyList(), Collections.emptyMap());
	}

	public static synchronized DummyDriverService getInstance() {
		if (instance == null) {
			try {
				instance = new DummyDriverService();
			} catch (IOException e) {
				throw new TACException(e);
			}
		}
		return instance;
	}
}
