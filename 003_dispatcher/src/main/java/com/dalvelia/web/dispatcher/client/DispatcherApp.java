/*
 * Client module start: on load it adds a fixed title label to the host page element with id
 * "dispatcher-content" and logs an info message to the console; nothing else runs.
 */
package com.dalvelia.web.dispatcher.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

/**
 * Entry point classes define <code>onModuleLoad()</code>.
 */
public class DispatcherApp implements EntryPoint {
	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad()
	{
		Label lbl = new Label("DALVELIA Viewing Dispatcher");
		RootPanel.get("dispatcher-content").add(lbl);
		ConsoleLog.log(Level.INFO, "Not implemented.");
	}
}
