/*
 * RPC servlet that returns the parameters the receiver stored under the caller's HTTP session ID,
 * or null when none are stored.
 */
package com.lanbelor.gwt.viewer.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.lanbelor.gwt.viewer.client.WADOParameter;
import com.lanbelor.gwt.viewer.client.WADOParameterRequestService;

public class WADOParameterRequestServiceImpl extends RemoteServiceServlet implements
		WADOParameterRequestService {

	private static final long serialVersionUID = 1L;

	// implements WADOParameterRequestService
	@Override
	public WADOParameter request() throws Exception {
		// getSession() creates a new session when none exists, and a new ID has no map entry.
		String session_id = this.getThreadLocalRequest().getSession().getId();
		return WADOParameterSessionMap.getInstance().get(session_id);
	}
}
