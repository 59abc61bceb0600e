package com.dalvelia.web.lib.shared.client.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's GWT console logger: writes through java.util.logging, which GWT's
 * Logging module sends to the browser console.
 */
public class ConsoleLog {
	private static final Logger Log = Logger.getLogger("ConsoleLog");

	public static void log(Level level, String msg) {
		Log.log(level, msg);
	}
}
