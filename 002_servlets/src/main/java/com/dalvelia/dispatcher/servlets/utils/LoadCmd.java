/*
 * Sends a load command to a viewer's control endpoint over HTTP or HTTPS. load builds the request
 * URL from the command map and gets the JSON body of study, series and instance IDs from compose.
 * It posts the body and reads the reply to the end without using it. When doSSLValidation is
 * false, checkSuppress swaps in the accept-all socket factory and host name verifier from
 * HttpsUtils.
 */
package com.dalvelia.dispatcher.servlets.utils;

import com.dalvelia.dispatcher.logging.SysLog;
import com.dalvelia.dispatcher.servlets.internal.Viewer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadCmd {
	/**
	 * Scratch buffer that load reads the reply into and then drops; it is static, so all calls
	 * share it.
	 */
	public static final byte[] Dump = new byte[100];
	
	public static void load(String prot, String host, String sId, Map<String, String> commands, String params, boolean doSSLValidation, String aet) throws Exception {
		// The source URL comes from the aet command, passes through both mappers, and is appended
		// without URL-encoding.
		String wadoUrl = commands.get("aet");
		wadoUrl = mapLoadProtocol(wadoUrl);
		wadoUrl = mapLoadURL(wadoUrl);
		StringBuilder cmd = new StringBuilder();
		cmd.append(prot); cmd.append("://"); cmd.append(host); cmd.append("/va/cmd/control?load="); cmd.append(wadoUrl);
		cmd.append("&sId="); cmd.append(sId);
		if(aet != null)
			cmd.append("&calledAet=" + aet);
		// The patient ID is looked up under patID, then patIDs, then patId, and it is the only
		// value that gets URL-encoded.
		String patId = commands.get("patID");
		if(patId == null)
			patId = commands.get("patIDs");
		if(patId == null)
			patId = commands.get("patId");
		if(patId != null) {
			cmd.append("&patID="); cmd.append(UrlUtil.enc(patId));
		}
		// params is appended exactly as given, after all the built parameters.
		cmd.append(params);

		URL url = new URL(cmd.toString());
		JSONObject root = compose(commands);

		URLConnection conn = url.openConnection();
		checkSuppress(conn, doSSLValidation);
		conn.setRequestProperty ( "Content-Type", "application/octet-stream");
		// Only the connect timeout is set (1000 ms), so reading the reply uses the connection's
		// default read timeout.
		conn.setConnectTimeout(1000);
		conn.setDoOutput(true);
		conn.connect();
		conn.getOutputStream().write(root.toString().getBytes());

		InputStream in = conn.getInputStream();
		// Drains the reply until read returns 0 or less, discarding the bytes.
		while (true) { if(in.read(Dump) <= 0) break; }
	}
	
	protected static String mapLoadProtocol(String url) {
		if(url != null && url.startsWith(Viewer.Wado)) {
			url = url.substring(Viewer.Wado.length());
			return "spirit-wado:" + url;
		}
		return url;
	}
	
	/**
	 * Swaps a trailing inRenderedSync for inNativSync, so .../inRenderedSync becomes
	 * .../inNativSync. Other URLs and null pass through unchanged.
	 */
	protected static String mapLoadURL(String url) {
		if(url != null && url.endsWith("inRenderedSync")) {
			url = url.substring(0, url.length() - "inRenderedSync".length());
			return url + "inNativSync";
		}
		return url;
	}
	
	protected static void checkSuppress(URLConnection conn, boolean doSSLValidation) {
		if(doSSLValidation)
			return;
		
		if(!(conn instanceof HttpsURLConnection))
			return;
		
		HttpsURLConnection cons = (HttpsURLConnection)conn;
		try {
			cons.setSSLSocketFactory(HttpsUtils.createTrustAllFactory());
			cons.setHostnameVerifier(HttpsUtils.createTrustallVerifyer());
		} catch(Throwable th) {
			SysLog.log("Disabling ssl check failed!");
		}
	}
	
	/**
	 * An objs command is used verbatim as the JSON body. Otherwise the IDs nest study, then
	 * series, then instance list. A comma at any level stops the descent: studyIDs s1 with
	 * seriesIDs a,b gives {"s1":{"a":[],"b":[]}}. studyIDs must be present, and so must each lower
	 * key once the level above holds a single ID.
	 */
	protected static JSONObject compose(Map<String, String> commands) {
		String objs = commands.get("objs");
		if(objs != null)
			return new JSONObject(objs);
		
		JSONObject root = new JSONObject();
		StringTokenizer tok;
		String styIDs = commands.get("studyIDs");
		if(styIDs.indexOf(',') >= 0) {
			tok = new StringTokenizer(styIDs, ",");
			while(tok.hasMoreTokens())
				root.put(tok.nextToken(), new JSONObject());
			return root;
		}
					
		JSONObject sty = new JSONObject();
		root.put(styIDs, sty);
		String serIDs = commands.get("seriesIDs");
		if(serIDs.indexOf(',') >= 0) {
			tok = new StringTokenizer(serIDs, ",");
			while(tok.hasMoreTokens())
				sty.put(tok.nextToken(), new JSONArray());
			return root;
		}
					
		JSONArray ser = new JSONArray();
		sty.put(serIDs, ser);
		String insIDs = commands.get("instanceIDs");
		if(insIDs.indexOf(',') >= 0) {
			tok = new StringTokenizer(insIDs, ",");
			while(tok.hasMoreTokens())
				ser.put(tok.nextToken());
			return root;
		}
					
		ser.put(insIDs);
		return root;
	}
}
