/*
 * Decides whether a client address counts as a new viewer and answers GET with {"new": true|false}
 * as uncached JSON. isNew is static, so ViewerProxy routes by the same rule; each call reads the
 * selection and single sets from Config.
 */
package com.dalvelia.dispatcher.servlets;

import com.dalvelia.dispatcher.cfg.Config;
import com.dalvelia.dispatcher.logging.SysLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ViewerDecision extends HttpServlet {

	public ViewerDecision() {
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		try {
			doGetSafe(req, rsp);
		}
		catch (Throwable th) {
			SysLog.log("REQUEST FAILED: " + req.getRequestURL() + "  ?  " + req.getQueryString());
			SysLog.log("  X-Forwarded-For: " + req.getHeader("X-Forwarded-For"));
			SysLog.log("  rAdd: " + req.getRemoteAddr());
			SysLog.log("  params: " + SysLog.toString(req.getParameterMap()));
			SysLog.exp(th);
			throw th;
		}
	}
	
	protected void doGetSafe(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		// The X-Forwarded-For value is used as given when it is present and non-empty; otherwise
		// the remote address of the connection is used.
		String rAddr = req.getHeader("X-Forwarded-For");
		if (rAddr == null || rAddr.isEmpty())
			rAddr = req.getRemoteAddr();
		boolean newViewer = isNew(rAddr);
		JSONObject json = new JSONObject();
		json.put("new", newViewer);
		
		rsp.setContentType("application/json;charset=UTF-8");
		rsp.setHeader("Pragma", "no-cache");
		rsp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		rsp.setHeader("Access-Control-Allow-Origin", "*");
		rsp.setStatus(HttpServletResponse.SC_OK);
		OutputStream out = rsp.getOutputStream();
		out.write(json.toString().getBytes());
	}

	public static boolean isNew(String rAddr) {
		Set<String> selection = Config.getInstance().getSelection();
		if (selection != null) {
			int dot = rAddr.indexOf('.');
			if (dot < 0)
				return true;
			dot = rAddr.indexOf('.', dot + 1);
			String subnet = rAddr.substring(0, dot);
			if (selection.contains(subnet))
				return true;
			// Make sure to check in Single set as well.
			Set<String> single = Config.getInstance().getSingle();
			if (single == null)
				return false;
			if (single.contains(rAddr))
				return true;
			return false;
		}
		return true;
	}
	
}
