/*
 * Process-wide map from HTTP session ID to WADOParameter, written by the receiver servlet and read
 * by the RPC servlet. ConcurrentHashMap lets both servlets use it from concurrent request threads.
 */
package com.lanbelor.gwt.viewer.server;

import com.lanbelor.gwt.viewer.client.WADOParameter;
import com.dalvelia.dispatcher.logging.SysLog;

import java.util.concurrent.ConcurrentHashMap;

public class WADOParameterSessionMap extends ConcurrentHashMap<String, WADOParameter> {
	private static final long serialVersionUID = 4640728384908403293L;
	private static volatile WADOParameterSessionMap instance = null;

	/**
	 * Constructor (Singleton)
	 */
	private WADOParameterSessionMap() {
		super();
	}
	
	/**
	 * Get instance of WADOParameterSessionMap
	 */
	public static WADOParameterSessionMap getInstance() {
		// Double-checked locking on a volatile field creates one instance, and if creation fails
		// the error is logged and null is returned.
		if (instance == null) {
			synchronized (WADOParameterSessionMap.class) {
				if (instance == null) {
					try {
						instance = new WADOParameterSessionMap();
					} catch (Exception e) {
						SysLog.exp(e);
						e.printStackTrace();
					}
				}
			}
		}
		return instance;
	}

}
