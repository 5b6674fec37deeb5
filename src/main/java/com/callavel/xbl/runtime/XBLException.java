/*
 * Checked exception that carries a message and, optionally, the exception that caused it.
 */
package com.callavel.xbl.runtime;

public class XBLException extends Exception {

	public XBLException(String message, Exception cause) {
		super(message, cause);
	}

	public XBLException(String message) {
		super(message);
	}

}
