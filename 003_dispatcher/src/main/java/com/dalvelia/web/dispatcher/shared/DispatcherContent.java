package com.dalvelia.web.dispatcher.shared;

import java.io.Serializable;

/**
 * The content that DispatcherService returns for a session; GWT RPC transfers it to the client.
 */
public class DispatcherContent implements Serializable {
	private static final long serialVersionUID = 1L;

	public DispatcherContent() {}
}
