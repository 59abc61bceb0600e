/*
 * Plain HTTP servlet whose GET and POST handlers only print a line to standard output; they set no
 * status and write no body, so the container sends its default empty response.
 */
package com.dalvelia.web.dispatcher.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DispatcherServlet extends HttpServlet
{
	private static final long serialVersionUID = -311787673108718370L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		System.out.println("Dispatcher Servlet (GET)");
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		System.out.println("Dispatcher Servlet (POST)");
	}
}
