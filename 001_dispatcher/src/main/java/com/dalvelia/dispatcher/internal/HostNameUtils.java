package com.dalvelia.dispatcher.internal;

import java.util.regex.Pattern;

/**
 * Classifies a host string by its form: an IPv4 or IPv6 address, an FQDN (a name with dots) or
 * a plain hostname.
 */
public class HostNameUtils {

	public enum Type { FQDN, Hostname, IPv4, IPv6 }

	private static final Pattern IPv4Form = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
	private static final Pattern IPv6Form = Pattern.compile("\\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%\\w+)?\\]?");

	public static Type check(String host) {
		if (IPv4Form.matcher(host).matches())
			return Type.IPv4;
		if (IPv6Form.matcher(host).matches())
			return Type.IPv6;
		if (host.indexOf('.') > 0)
			return Type.FQDN;
		return Type.Hostname;
	}

	public static boolean isIP(Type type) {
		return type == Type.IPv4 || type == Type.IPv6;
	}
}
