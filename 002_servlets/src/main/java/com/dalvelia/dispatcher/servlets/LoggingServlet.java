/*
 * Renders the in-memory SysLog contents as an HTML page on GET, with no-cache headers and any
 * origin allowed. doGet logs and rethrows any failure from doGetSafe. doGetSafe logs the access
 * before dumping, so this request's own entry appears in the dump.
 */
package com.dalvelia.dispatcher.servlets;

import com.dalvelia.dispatcher.logging.SysLog;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoggingServlet extends HttpServlet {

	public LoggingServlet() {
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {	
		try {
			doGetSafe(req, rsp);
		}
		catch (Throwable th) {
			SysLog.exp(th);
			throw th;
		}
	}
	
	protected void doGetSafe(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {	
		SysLog.log("Access Logs");
		
		String logs = SysLog.dumpHtml();
		StringBuilder buf = new StringBuilder();
		buf.append("<!DOCTYPE html><html><head><title>Logging Servlet</title>"
        		+ "<link type='text/css' rel='stylesheet' href='cfg.css'>"
        		+ "</head><body><pre>"
        		);
		buf.append(logs);
    	// The dump sits inside a pre element, so its line breaks and spacing are kept.
    	buf.append("</pre></body></html>");
		rsp.setContentType("text/html;charset=UTF-8");
		rsp.setHeader("Pragma", "no-cache");
		rsp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		rsp.setHeader("Access-Control-Allow-Origin", "*");
		rsp.setContentType("text/html");
		rsp.getOutputStream().write(buf.toString().getBytes());
		rsp.setStatus(HttpServletResponse.SC_OK);	
	}

    
}
