/*
 * Formats the client address for log lines, appending the request's remote address in parentheses
 * when an X-Forwarded-For header is present.
 */
package com.dalvelia.dispatcher.servlets.logging;

import javax.servlet.http.HttpServletRequest;

public class IPLog {
	public static String format(String rAddr, HttpServletRequest req) {
		String forward = req.getHeader("X-Forwarded-For");
		String ret;
		if (forward != null && !forward.isEmpty()) {
			ret = rAddr + " (" + req.getRemoteAddr() + ")";
		} else {
			ret = rAddr;
		}
		
		int padd = 12 - ret.length();
		if (padd == 1) {
			ret += " ";
		} else if (padd == 2) {
			ret += "  ";
		} else if (padd == 3) {
			ret += "   ";
		} else if (padd == 4) {
			ret += "    ";
		}
		
		return ret;
	}
}
