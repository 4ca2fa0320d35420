package com.syvira.tac.common.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end with the given extension, e.g. ".tmp".
 */
public class ExtensionFilter implements FilenameFilter {

	private final String extension;

	public ExtensionFilter(String extension) {
		this.extension = extension;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(extension);
	}
}
