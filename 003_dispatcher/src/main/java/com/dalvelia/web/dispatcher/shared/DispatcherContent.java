package com.dalvelia.web.dispatcher.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The content that DispatcherService returns for a session; GWT RPC transfers it to the client.
 */
public class DispatcherContent implements IsSerializable {

	public DispatcherContent() {}
}
