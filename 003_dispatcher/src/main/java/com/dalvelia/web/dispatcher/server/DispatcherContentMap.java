/*
 * One process-wide map from HTTP session id to DispatcherContent, which DispatcherServiceImpl
 * reads by the caller's session id.
 */
package com.dalvelia.web.dispatcher.server;

import com.dalvelia.web.dispatcher.shared.DispatcherContent;

import java.util.HashMap;

public class DispatcherContentMap extends HashMap<String, DispatcherContent>
{
	private static final long serialVersionUID = 4640728384908403293L;
	
	private static final DispatcherContentMap instance = new DispatcherContentMap();
	public static DispatcherContentMap getInstance()
	{
		return instance;
	}
	
	/**
	 * Private, so the eagerly built instance stays the only one.
	 */
	private DispatcherContentMap()
	{
		super();
	}
}
