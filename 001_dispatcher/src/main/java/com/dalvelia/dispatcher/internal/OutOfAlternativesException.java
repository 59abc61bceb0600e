/*
 * Checked exception thrown when no render host is left for a request.
 */
package com.dalvelia.dispatcher.internal;

public class OutOfAlternativesException extends Exception{

	public OutOfAlternativesException(String msg) {
		super(msg);
	}
}
