/*
 * Joins two URL parts with exactly one slash between them, and returns the other part when one of
 * them is null.
 */
package com.syvira.tac.common.util;

public class URLUtil {
	public static boolean isFullUrl(String url) {
		return url != null && url.matches("https?://.*");
	}
	
	public static String concatURLs(String url1, String url2) {
		if(url1 == null && url2 == null) return null;
		if(url1 == null && url2 != null) return url2;
		if(url1 != null && url2 == null) return url1;
		
		boolean addSep = true;
		url1 = url1.trim();
		url2 = url2.trim();
		
		// Example: "a/" and "/b" lose one slash to give "a/b"; "a" and "b" get one added, also
		// giving "a/b".
		if(url1.endsWith("/") && url2.startsWith("/")) {
			addSep = false;
			url2 = url2.substring(1);
		} else if(url1.endsWith("/") || url2.startsWith("/")) {
			addSep = false;
		}
		
		StringBuilder ret = new StringBuilder(url1);
		if(addSep) ret.append("/");
		ret.append(url2);
		
		return ret.toString();
	}

}
