/*
 * Replaces German umlauts and sharp s with their HTML entity names, such as ä to &auml;, and turns
 * null into an empty string.
 */
package com.dalvelia.dispatcher.servlets.utils;

public class UmlautUtils {
	public static String replaceUmlaute(String string) {
		if(string == null)
			return "";
		return string.replaceAll("\u00e4", "&auml;").replaceAll("\u00c4", "&Auml;")
				.replaceAll("\u00f6", "&ouml;").replaceAll("\u00d6", "&Ouml;")
				.replaceAll("\u00fc", "&uuml;").replaceAll("\u00dc", "&Uuml;")
				.replaceAll("\u00df", "&szlig;");
	}
}
