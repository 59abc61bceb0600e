package com.dalvelia.config.file.internal.syntax;

/**
 * Stand-in for the maker's config library: reads a value's text as a plain string.
 */
public class StringParser {
	public String parse(String text) {
		return text.trim();
	}
}
