/*
 * Serves a GET that reloads the shared Config singleton and then returns its state as JSON or as
 * an HTML page. doGet wraps doGetSafe so that any failure is logged through SysLog and then
 * rethrown to the container. doGetSafe picks the format, and respondJson or respondHtml writes the
 * body.
 */
package com.dalvelia.dispatcher.servlets;

import com.dalvelia.dispatcher.cfg.Config;
import com.dalvelia.dispatcher.logging.SysLog;
import com.dalvelia.dispatcher.servlets.utils.ServletUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigServlet extends HttpServlet {

	public ConfigServlet() {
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
		SysLog.log("Reload config");
		// Reload configuration first.
		Config.getInstance().reload();
		
		Map<String, String> commands = ServletUtils.parseCommands(req);
    	String contentType = req.getContentType();
    	// The request's Content-Type header wins. The ContentType command parsed from the request
    	// is used only when that header is absent.
    	if (contentType == null)
    		contentType = commands.get("ContentType");
    	// Only an exact match selects JSON. A value such as application/json;charset=UTF-8, or a
    	// missing command, falls through to HTML.
    	if ("application/json".equals(contentType))
    		respondJson(rsp);
    	else
    		respondHtml(rsp);
	}

	protected void respondJson(HttpServletResponse rsp)
    		throws IOException {
		String info = Config.getInstance().toJson().toString();
		rsp.setContentType("application/json;charset=UTF-8");
		rsp.setHeader("Pragma", "no-cache");
		rsp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		rsp.setHeader("Access-Control-Allow-Origin", "*");
		rsp.getOutputStream().write(info.getBytes());
		rsp.setStatus(HttpServletResponse.SC_OK);
	}

    protected void respondHtml(HttpServletResponse rsp)
    		throws IOException {
    	String info = Config.getInstance().toHtml();
    	StringBuilder buf = new StringBuilder();
    	buf.append("<!DOCTYPE html><html><head><title>Config refresh</title>"
        		+ "<link type='text/css' rel='stylesheet' href='cfg.css'></head><body>");
    	buf.append(info);
    	buf.append("</body></html>");
		rsp.setContentType("text/html;charset=UTF-8");
		rsp.setHeader("Pragma", "no-cache");
		rsp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		rsp.setHeader("Access-Control-Allow-Origin", "*");
		rsp.setContentType("text/html");
		rsp.getOutputStream().write(buf.toString().getBytes());
		rsp.setStatus(HttpServletResponse.SC_OK);
    }
    
}
