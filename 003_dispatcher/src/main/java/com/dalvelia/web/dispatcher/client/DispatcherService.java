/*
 * Declares the GWT RPC contract, whose request returns a DispatcherContent, and a helper that
 * builds one shared async proxy bound to the module base URL plus a fixed service path.
 */
package com.dalvelia.web.dispatcher.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.dalvelia.web.dispatcher.shared.DispatcherContent;

public interface DispatcherService extends RemoteService
{	
	public DispatcherContent request() throws Exception;
	
	static class Util
	{
		private static DispatcherServiceAsync instance;
		public static DispatcherServiceAsync getInstance()
		{
			// The proxy and its endpoint are set up only on the first call; later calls reuse the
			// same instance.
			if (instance == null)
			{
				instance = GWT.create(DispatcherService.class);
				ServiceDefTarget target = (ServiceDefTarget) instance;
				target.setServiceEntryPoint(GWT.getModuleBaseURL() + "WADOParameterRequestService");
			}
			return instance;
		}
	}
}
