/*
 * Jackson view markers; Public and DB extend Common, so either view also includes fields tagged
 * Common.
 */
package com.syvira.tac.common.common;

/**
 * Json View classes
 *
 */
public class JsonViews {

	public static class Common { }
	public static class Public extends Common { }
	public static class DB extends Common { }
}
