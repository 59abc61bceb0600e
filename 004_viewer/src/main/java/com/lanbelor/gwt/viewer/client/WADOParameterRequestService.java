/*
 * GWT RPC interface whose request call returns the parameters stored for the caller's session, and
 * Util caches the client proxy.
 */
package com.lanbelor.gwt.viewer.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

public interface WADOParameterRequestService extends RemoteService {
	WADOParameter request() throws Exception;
	
	/**
	 * Utility class for simplifying access to the instance of async service.
	 */
	public static class Util {
		private static WADOParameterRequestServiceAsync instance;
		/**
		 * Creates the proxy on first use and binds it to the module base URL followed by the
		 * service name, and later calls reuse it.
		 */
		public static WADOParameterRequestServiceAsync getInstance() {
			if (instance == null) {
				instance = GWT.create(WADOParameterRequestService.class);
				ServiceDefTarget target = (ServiceDefTarget) instance;
				target.setServiceEntryPoint(GWT.getModuleBaseURL() + "WADOParameterRequestService");
			}
			return instance;
		}
	}
}
