/*
 * Servlet that takes a GET or POST carrying viewer parameters, stores them in the shared session
 * map under the HTTP session ID, and redirects the browser to the applet target. The client later
 * reads them back through RPC by the same session ID, so the redirected page must stay in that
 * session. A target that isLocalTarget rejects gets a 400 response instead of a redirect.
 */
package com.lanbelor.gwt.viewer.server;

import com.lanbelor.gwt.viewer.client.WADOParameter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WADOParameterReceiverService extends HttpServlet {
	private static final long serialVersionUID = -311787673108718370L;

	/**
	 * Constructor
	 */
	public WADOParameterReceiverService() {
		super();
	}

	/**
	 * GET receiver method.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET is handled exactly like POST, so the parameters may come in a query string or a form
		// body.
		doPost(request, response);
	}

    /**
     * POST receiver method.
     */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		WADOParameter param = new WADOParameter();
		param.setSessionID(request.getSession().getId());
		param.setApplet(request.getParameter("applet"));
		param.setAet(request.getParameter("aet"));
		param.setPatIDs(request.getParameter("patIDs"));
		param.setStudyIDs(request.getParameter("studyIDs"));
		param.setSeriesIDs(request.getParameter("seriesIDs"));
		param.setInstanceIDs(request.getParameter("instanceIDs"));
		// getParameterValues returns all repeated values, or null when the parameter is absent.
		param.setMulti(request.getParameterValues("loadWADOIDs"));

        String hpName = request.getParameter("hangingProtocol");
        // A missing or empty hangingProtocol is stored as "".
        if( hpName == null || hpName.length() == 0) {
            param.setHPName("");
        } else {
            param.setHPName(hpName);
        }
		// The entry is stored before the target is checked, so it exists even when the redirect is
		// refused, and it replaces any earlier entry for the same session.
		WADOParameterSessionMap.getInstance().put(request.getSession().getId(), param);
		String target = request.getParameter("applet");
		if (!isLocalTarget(request, target)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		response.sendRedirect(target);
	}

	/**
	 * Accepts a relative path such as "/view.html", or an http/https URL whose host matches the
	 * request's server name. It rejects null, "//host/x", other schemes such as "ftp:", other
	 * hosts and unparsable strings.
	 */
	private static boolean isLocalTarget(HttpServletRequest request, String target) {
		if (target == null || target.startsWith("//")) {
			return false;
		}
		try {
			URI uri = new URI(target);
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			String scheme = uri.getScheme();
			return scheme != null
					&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	/**
	 * Public entry that runs the same storing and redirect steps as doPost.
	 */
	public void redirect(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
}
