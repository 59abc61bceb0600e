/*
 * Asynchronous form of request, with the WADOParameter delivered to the callback.
 */
package com.lanbelor.gwt.viewer.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface WADOParameterRequestServiceAsync {
	void request(AsyncCallback<WADOParameter> callback);
}
