/*
 * Form-encodes a value with URLEncoder in the ServletUtils.UTF8 charset, rethrowing an unsupported
 * charset as an unchecked IllegalStateException.
 */
package com.dalvelia.dispatcher.servlets.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtil {
	public static String enc(String value) {
		try {
			return URLEncoder.encode(value, ServletUtils.UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
