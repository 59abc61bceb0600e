/*
 * Routes every GET and POST to one of two viewer handlers by client address, using the
 * ViewerDecision.isNew rule. Both handlers are created once per servlet and shared by all
 * requests. doRequest logs the request details and the failure before rethrowing, and doOptions
 * answers preflight requests with CORS headers.
 */
package com.dalvelia.dispatcher.servlets;

import com.dalvelia.dispatcher.logging.SysLog;
import com.dalvelia.dispatcher.servlets.internal.JavaViewer;
import com.dalvelia.dispatcher.servlets.internal.WebViewer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewerProxy extends HttpServlet {
	
	protected WebViewer webViewer = new WebViewer();
	protected JavaViewer javViewer = new JavaViewer();

	protected void doGet(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		doRequest(req, rsp);
	}
	protected void doPost(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		doRequest(req, rsp);
	}
	
	protected void doRequest(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		try {
			doSafeRequest(req, rsp);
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
	
	protected void doSafeRequest(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		boolean forceHttps = false;
		String rAddr = req.getHeader("X-Forwarded-For");
		// The header both supplies the address and turns on forceHttps. Only the WebViewer path
		// receives that flag; JavaViewer gets the address alone.
		if (rAddr != null && !rAddr.isEmpty()) 
			// Requests carrying X-Forwarded-For are forced to use HTTPS.
			forceHttps = true;
		else
			rAddr = req.getRemoteAddr();
		
		boolean newViewer = ViewerDecision.isNew(rAddr);
		if (newViewer) {
			webViewer.handle(req, rsp, rAddr, forceHttps);
		}
		else {
			javViewer.handle(req, rsp, rAddr);
		}
	}
	
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        
        // Any origin is allowed, and the browser may send the listed headers, including
        // Authorization, api.key and api.name, on the follow-up request.
        resp.setHeader("Allow", "GET, HEAD, TRACE, OPTIONS");
        resp.setHeader("Access-Control-Allow-Headers", "If-Match, content-type, Authorization, api.key, api.name, Access-Control-Allow-Origin");
        resp.setHeader("Access-Control-Allow-Origin", "*");
        resp.setContentLength(0);
        resp.setStatus(HttpServletResponse.SC_OK);
    }

}
