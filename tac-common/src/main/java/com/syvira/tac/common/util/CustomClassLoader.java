package com.syvira.tac.common.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from the given JAR URLs after asking the parent first.
 */
public class CustomClassLoader extends URLClassLoader {

	public CustomClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
}
