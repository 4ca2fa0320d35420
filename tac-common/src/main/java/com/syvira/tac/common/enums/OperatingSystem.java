package com.syvira.tac.common.enums;

/**
 * The host's operating system family, told apart from the lower-cased os.name as CommonUtility's
 * isWindows/isMac/isUnix do.
 */
public enum OperatingSystem {
	WINDOWS, MAC, UNIX, OTHER;

	public static OperatingSystem getOs(String osName) {
		if (osName.contains("win")) {
			return WINDOWS;
		} else if (osName.contains("mac")) {
			return MAC;
		} else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
			return UNIX;
		}
		return OTHER;
	}
}
