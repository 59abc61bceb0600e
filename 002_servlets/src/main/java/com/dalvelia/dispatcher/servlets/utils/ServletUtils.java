/*
 * Turns a servlet request into a flat name-to-value command map. The raw query string is
 * preferred, and the request parameters are used when it yields nothing or parsing fails.
 */
package com.dalvelia.dispatcher.servlets.utils;

import com.dalvelia.dispatcher.logging.SysLog;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class ServletUtils {
	public static final String UTF8 = "UTF-8";

	public static Map<String, String> parseCommands(HttpServletRequest req) {
		Map<String, String> cmd = parseCommands(req.getQueryString());
		if(cmd == null || cmd.isEmpty())
			cmd = parseParameters(req);
		return cmd;
	}

	/**
	 * Splits on & and splits each pair at its first =, decoding both sides as UTF-8 and then
	 * dropping one leading and one trailing double quote: id=%22abc%22 gives abc. A later
	 * duplicate name replaces the earlier value. A pair without = throws inside the try, so the
	 * whole parse returns null.
	 */
	protected static Map<String, String> parseCommands(String encodedQueryString) {
		try {
			if(encodedQueryString == null)
				return Collections.emptyMap();
			Map<String, String> commands = new HashMap<String, String>();

			StringTokenizer tok = new StringTokenizer(encodedQueryString, "&");
			while(tok.hasMoreTokens()) {
				String query = tok.nextToken();
				String command = URLDecoder.decode(query.substring(0, query.indexOf('=')), UTF8);
				String param = URLDecoder.decode(query.substring(query.indexOf('=') + 1), UTF8);
				if(param.startsWith("\""))
					param = param.substring(1);
				if(param.endsWith("\""))
					param = param.substring(0, param.length() - 1);
				commands.put(command, param);
			}
			return commands;
		} catch (Throwable th) {
			SysLog.exp(th);
			th.printStackTrace();
		}
		return null;
	}
	
	protected static Map<String, String> parseParameters(HttpServletRequest req) {
		Map<String, String> cmds = new HashMap<>();
		Enumeration<String> enu = req.getParameterNames();
		while(enu.hasMoreElements()) {
			String param = enu.nextElement();
			// loadWADOIDs keeps all its values as one string in Arrays.toString form, such as [a,
			// b]; every other name keeps only its first value.
			if("loadWADOIDs".equals(param)) {
				cmds.put("loadWADOIDs", Arrays.toString(req.getParameterValues("loadWADOIDs")));
				continue;
			}
			cmds.put(param, req.getParameter(param));
		}
		return cmds;
	}
}
