package com.syvira.tac.agent.config;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import lombok.Getter;

/**
 * Limits of the file browser (FileBrowseList / FileBrowsePreview commands), read from the agent
 * properties "filebrowser.*". An empty allowed-paths list allows every path.
 */
@Getter
@Component
public class FileBrowserConfig {

	@Value("${filebrowser.maxPreviewFileSizeMB:10}")
	private long maxPreviewFileSizeMB;

	@Value("${filebrowser.allowUpwardNavigation:true}")
	private boolean allowUpwardNavigation;

	@Value("${filebrowser.restrictedMode:false}")
	private boolean restrictedMode;

	@Value("${filebrowser.allowedPaths:}")
	private List<String> allowedPaths;
}
