/*
 * Server side of DispatcherService: request returns the DispatcherContent stored in the shared map
 * under the caller's session id, or null when none is stored.
 */
package com.dalvelia.web.dispatcher.server;

import javax.servlet.http.HttpSession;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.dalvelia.web.dispatcher.client.DispatcherService;
import com.dalvelia.web.dispatcher.shared.DispatcherContent;

public class DispatcherServiceImpl extends RemoteServiceServlet implements DispatcherService
{
	private static final long serialVersionUID = 1L;
	
	@Override
	public DispatcherContent request() throws Exception 
	{
        // getSession() creates a session if none exists, so a first-time caller gets a new id and
        // therefore null.
        HttpSession session = getThreadLocalRequest().getSession();
        String sessionId = session.getId();
        return DispatcherContentMap.getInstance().get(sessionId);
	}
}
