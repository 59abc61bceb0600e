/*
 * Answers GET with a small JSON health object and reuses it for 29 seconds. The last object and
 * its build time are kept in volatile fields shared by all request threads.
 */
package com.dalvelia.dispatcher.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TelemetryServlet extends HttpServlet {
	
	private final static String Ok = "OK";
	private final static String Failed = "FAIL";
	
	protected volatile JSONObject lastObj = null;
	protected volatile long lastAcc = 0;
	
	protected void doGet(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		rsp.setContentType("application/json");
		long currAcc = System.currentTimeMillis();
		// lastAcc starts at 0, so the first call always builds a fresh object. For example, if the
		// object is built at t, a call at t+28999 ms gets the cached one and a call at t+29000
		// builds a new one.
		if (currAcc - lastAcc < 29000) {
			rsp.setStatus(HttpServletResponse.SC_OK);
			rsp.getOutputStream().write(lastObj.toString().getBytes());
			return;
		}
		JSONObject msg = new JSONObject();
		
		try {
			msg.put("sys", Ok);
		}
		catch (Throwable th) {
			th.printStackTrace();
			msg.put("sys", Failed);
		}
		lastObj = msg;
		lastAcc = currAcc;
		rsp.setStatus(HttpServletResponse.SC_OK);
		rsp.getOutputStream().write(msg.toString().getBytes());
	}
}
