package com.dalvelia.dispatcher.servlets.utils;

public class UmlautUtils {
	public static String replaceUmlaute(String string) {
		if(string == null)
			return "";
		return string.replaceAll("\ufffd", "&auml;").replaceAll("\ufffd", "&Auml;")
				.replaceAll("\ufffd", "&ouml;").replaceAll("\ufffd", "&Ouml;")
				.replaceAll("\ufffd", "&uuml;").replaceAll("\ufffd", "&Uuml;")
				.replaceAll("\ufffd", "&szlig;");
	}
}
