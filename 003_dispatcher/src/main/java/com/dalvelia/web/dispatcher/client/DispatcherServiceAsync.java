/*
 * Async counterpart of DispatcherService: request hands the DispatcherContent or error to the
 * callback.
 */
package com.dalvelia.web.dispatcher.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.dalvelia.web.dispatcher.shared.DispatcherContent;

public interface DispatcherServiceAsync
{
	void request(AsyncCallback<DispatcherContent> callback);
}
