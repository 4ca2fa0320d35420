/*
 * Lower-case keys for the properties by which a field can be identified or checked, such as id,
 * xpath, cssselector, visible and enabled. The private constructor blocks instantiation.
 */
package com.syvira.tac.framework.common.util;

public class FieldIdentificationConstants {
	public static final String ID = "id";
	public static final String CLASS = "class";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String XPATH = "xpath";
	public static final String INNERTEXT = "innertext";
	public static final String VISIBLE = "visible";
	public static final String ENABLED = "enabled";
	public static final String TAGNAME = "tagname";
	public static final String TYPE = "type";
	public static final String SRC = "src";
	public static final String HREF = "href";
	public static final String CSSSELECTOR = "cssselector";

	private FieldIdentificationConstants() {
	}
}
